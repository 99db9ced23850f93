import com.oracle.brm.ExpandCompactEventSet;

/**
 * Does the host database's part: calls expandMatchingEvents on the query given as its arguments,
 * prints the number of insert statements run and commits the session's rows.
 */
public class ExpandEvents {
	public static void main(String[] args) throws Exception {
		System.out.println(ExpandCompactEventSet.expandMatchingEvents(String.join(" ", args)));
		ExpandCompactEventSet.con.commit();
	}
}
