/*
 * Expands compact event records, held in a clob as bracketed, separator-delimited text, into rows
 * of tm_ prefixed temporary tables. At class load MainTemplateBuilder reads the data dictionary
 * tables over the shared connection and caches, per event type, a nested list of array and
 * substruct fields with their column names and types. expandMatchingEvents runs a caller's query.
 * For each new event, TemplateOfEventType flattens the templates of the event type and its
 * ancestors into splitList, and parseCompactString walks the clob's top-level groups in that same
 * order. constructInsertStatement then builds one INSERT ... SELECT ... FROM dual UNION ALL
 * statement per table in insertList, and runInsertOnDB executes the buffered statements.
 */
package com.oracle.brm;

import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import oracle.jdbc.OracleDriver;

public class ExpandCompactEventSet {
   
	/**
	 * Maps an event type name, such as /event/session, to its template. Array and substruct fields
	 * appear as [table name, field type, child list], and plain fields appear as a name entry
	 * followed by an Integer type entry.
	 */
	public static HashMap<String, ArrayList> templateList;
	/**
	 * Maps a target table name to the SQL buffer being built for it; it is reset at the start of
	 * each expandMatchingEvents call and read by runInsertOnDB.
	 */
	public static HashMap<String, StringBuffer> insertList ;
	/**
	 * Collects a create global temporary table statement for each nested table met while templates
	 * are built, except event_essentials_t.
	 */
	public static ArrayList tmpTableList= new ArrayList();
	/**
	 * Shared by every database method here; MainTemplateBuilder opens it with autocommit off, and
	 * nothing here commits.
	 */
	public static Connection con = null;
    /**
     * Rebuilt by each TemplateOfEventType call and then read by parseCompactString, so the two
     * must be called in that order for the same event.
     */
    public static ArrayList splitList;
    private static final char BEGIN_ARRAY='<';
    private static final char END_ARRAY='>';
    private static final char ELEM_SEPARATOR='|';
    private static final char FLD_SEPARATOR='#';
    public static int runCount;

    // build the event templates once, when the class is loaded
    static {
    	// Runs once per class load and discards the status code, so a failure leaves templateList
    	// empty or partial and con possibly null.
    	MainTemplateBuilder();
    	runCount=0;
    }

	public ExpandCompactEventSet()
	{
	}
	

	/**
	 * Builds the field list of the nested array or substruct whose rec_id is recId, using the
	 * dictionary fields whose parent_element_id equals it, ordered by field_name. Plain fields add
	 * two entries (name, type), while types 9 and 10 add one [name, type, child] list built by
	 * recursing on the child's own rec_id. Returns null if a query fails.
	 */
	public static ArrayList addArrayFieldsToTemplate(int recId) {
		String sqlArrayFields ="select name, rec_id , parent_element_id, sm_item_name, field_name, field_type from dd_objects_fields_t, dd_objects_t "+
			"where dd_objects_t.obj_id0 = dd_objects_fields_t.obj_id0 and dd_objects_fields_t.parent_element_id = "+recId+ " order by field_name";
		ArrayList localTemplate= new ArrayList();
		try
		{
			Statement sm= con.createStatement();
			ResultSet rsArrayFields = sm.executeQuery(sqlArrayFields);
			String obj_name;
			int rec_id;
			int parent_element_id;
			String sm_item_name;
			String field_name;
			String name;
			int field_type;
			while(rsArrayFields.next())
			{
				obj_name=rsArrayFields.getString(1);
				rec_id=rsArrayFields.getInt(2);
				parent_element_id=rsArrayFields.getInt(3);
				sm_item_name=rsArrayFields.getString(4);
				field_name= rsArrayFields.getString(5);
				field_type=rsArrayFields.getInt(6);
				if( (field_type==10) || (field_type==9) )// nested field with its own table
				{
					ArrayList al_temp= new ArrayList();
					ArrayList childTemplate = addArrayFieldsToTemplate(rec_id);
					if(sm_item_name.equals("event_essentials_t")){
						// event_essentials_t keeps its rec_id after '#' and gets no temporary
						// table; constructInsertStatement recognises it with contains and writes
						// nothing for it when the type is 9.
						al_temp.add(sm_item_name+FLD_SEPARATOR+rec_id);
					}
					else{
						al_temp.add(sm_item_name);
						tmpTableList.add("create global temporary table tm_"+sm_item_name+ " as select * from "+sm_item_name+" where 1=2");
					}
					al_temp.add(field_type);
					al_temp.add(childTemplate);
					localTemplate.add(al_temp);
				}
				else
				{
					localTemplate.add(sm_item_name);
					localTemplate.add(field_type);
				}
			}
			rsArrayFields.close();
			sm.close();
			return localTemplate;
		}
		catch (SQLException e) 
		{	return null;}
	}
	


	/**
	 * Returns 0 on success, -1 if the default connection cannot be opened, and -2 if a dictionary
	 * query fails. Covers event types named like /event% with residency_type 1 or 301, plus /event
	 * itself. Only top-level fields (parent_element_id 0) of type 9 or 10 are selected, so every
	 * template entry is a [name, type, child] list.
	 */
	public static int MainTemplateBuilder(){
		
		templateList = new HashMap();

		String sqlallEvents = "select name from dd_objects_t where (name like '/event%' and (residency_type =1 or residency_type =301)) or name = '/event' ";

		String sqlallEventFields = "select name, rec_id, parent_element_id,sm_item_name, field_name, field_type from dd_objects_fields_t , dd_objects_t "+
		"where dd_objects_t.obj_id0=dd_objects_fields_t.obj_id0 and dd_objects_fields_t.parent_element_id = 0 and (dd_objects_t.residency_type=1 or dd_objects_t.residency_type = 301 or dd_objects_t.name = '/event') "+
		"and (dd_objects_fields_t.field_type=10 or  dd_objects_fields_t.field_type=9) "+
		"and dd_objects_t.name like '";
		try {
			con = DriverManager.getConnection("jdbc:default:connection");
			con.setAutoCommit(false);
		}
		catch (SQLException e)
		{	return -1;}


		try {
			Statement sm= con.createStatement();
			ResultSet rsEvent = sm.executeQuery(sqlallEvents);
			while(rsEvent.next())
			{
				Statement sm2 = con.createStatement();
				String EventType = rsEvent.getString(1);
				// The field query text ends with an open LIKE quote, which is closed here after
				// the event type name.
				ResultSet rsFields = sm2.executeQuery(sqlallEventFields + EventType +"' order by field_name asc");
				ArrayList template = new ArrayList();

				int field_type;
				while(rsFields.next())
				{
					String obj_name=rsFields.getString(1);
					int rec_id=rsFields.getInt(2);
					int parent_element_id=rsFields.getInt(3);
					String sm_item_name=rsFields.getString(4);
					String field_name= rsFields.getString(5);
					field_type=rsFields.getInt(6);
					if( (field_type==10) || (field_type==9) )// nested field with its own table
					{
						// event_bal_impacts_t is left out of every template and therefore out of
						// splitList.
						if(sm_item_name.equals("event_bal_impacts_t")){
							continue;
						}
						ArrayList al_temp= new ArrayList();
						ArrayList childTemplate = addArrayFieldsToTemplate(rec_id);
						if(sm_item_name.equals("event_essentials_t")){
							al_temp.add(sm_item_name+FLD_SEPARATOR+rec_id);
						}
						else{
							al_temp.add(sm_item_name);
							tmpTableList.add("create global temporary table tm_"+sm_item_name+ " as select * from "+sm_item_name+" where 1=2");
						}
						al_temp.add(field_type);
						al_temp.add(childTemplate);
						template.add(al_temp);
					}
					else
						
					{
						template.add(sm_item_name);
						template.add(field_type);
					}
				}
				rsFields.close();
				sm2.close();
				templateList.put(EventType,template);
				
			}	
			rsEvent.close();
			sm.close();
		}
		catch(SQLException e){
			return -2;
		}
		return 0;
	}
	  
	  /**
	   * Returns a new thin-driver connection with autocommit off; it is independent of the shared
	   * con field.
	   */
	  public static Connection getConnection() throws SQLException{
		  	String username = "DB_USER";
	        String password = "DB_PASSWORD";
	        String connectStr = "jdbc:oracle:thin:@db-host.example:1521:pindb";
	        DriverManager.registerDriver(new OracleDriver());
	        Connection con = DriverManager.getConnection(connectStr,username, password);
	        con.setAutoCommit(false);
	        return con;
	    
	  }
	  
	  public static ArrayList TemplateOfEventType(String eventType)  {
		  // /event/session, /event/session/telco   ||  /event/session/telco/gprs ||  /event/session/telco/sms

		  	String[] arrayEventType = eventType.split("/");  // event, session, telco, gprs
		  	// Collects the templates of the type and each ancestor, parent first. For
		  	// /event/session/telco the split gives "", event, session, telco, so the loop looks up
		  	// /event, /event/session and /event/session/telco, skipping any type with no template.
		  	ArrayList consolidatedTemplate = new ArrayList();
			splitList = new ArrayList();
		  	int len = arrayEventType.length;
		  	StringBuffer ConsolidatedEventType = new StringBuffer();
		  	for (int i = 1; i < len; i++) {
		  		ConsolidatedEventType.append("/");	
		  		ConsolidatedEventType.append(arrayEventType[i]);
		  		if(templateList.get(ConsolidatedEventType.toString()) != null)
		  			consolidatedTemplate.add(templateList.get(ConsolidatedEventType.toString()));
		  	}
		  	// With depth 0 only the per-type templates are walked, so splitList receives each
		  	// top-level [table, type, fields] entry in template order; that order must match the
		  	// order of groups in the compact string.
		  	splitArrayListTableWise(consolidatedTemplate,0);
		  	return splitList;
 		 } 

	  /**
	   * Pairs each top-level < ... > group with the next splitList entry by position, reading the
	   * static splitList rather than the Template argument.
	   */
	  public static void parseCompactString(long objid0, ArrayList Template, String CompactString) {
		  
		  	char[] arrayEventCompactElements = CompactString.toCharArray();
		  	int len = arrayEventCompactElements.length;
		  	int cntr1=0;
		  	for (int i = 0; i < len; i++) {
		  		StringBuffer Data= new StringBuffer();
		  		if (arrayEventCompactElements[i]==BEGIN_ARRAY){
		  			// ReadArray returns the index of the matching '>', so the loop's i++ resumes
		  			// after it. Data holds every non-bracket character inside the group, nested
		  			// groups included.
		  			i=ReadArray(arrayEventCompactElements,i+1,(ArrayList)splitList.get(cntr1),Data);
					if(Data.length()!=0)
						constructInsertStatement(objid0,Data,(ArrayList)splitList.get(cntr1));
                    // An empty group such as <> writes nothing but still uses up its splitList
                    // position.
                    cntr1++;
				
		  		}
		  	}
		 } 

	  /**
	   * Tracks nesting with counts of opened and closed brackets, starting with one open. From
	   * index 1 of "<a<b>c>" it appends a, b and c, stops when both counts reach 2, and returns 6,
	   * the index of the final '>'. An unmatched '<' runs past the array end and throws
	   * ArrayIndexOutOfBoundsException.
	   */
	  private static int ReadArray(char[] charArrayCompactString, int i_index, ArrayList Template, StringBuffer Data)
	  {
			int i_start=1;
			int i_end=0;
			while(i_start!=i_end)
			{
				if (charArrayCompactString[i_index]==END_ARRAY){
					i_end++;
				}
				else if(charArrayCompactString[i_index]==BEGIN_ARRAY){
					i_start++;
				}
				else{
					Data.append(charArrayCompactString[i_index]);
				}
				i_index++;
			}
			return i_index-1;
	 	}
	  
	  /**
	   * Turns one group's Data into a SELECT ... FROM dual per element and stores or appends the
	   * result in insertList under the table name. Template is [table, type, fields], where fields
	   * alternates names and Integer types in the order the values appear in each element.
	   */
	  public static void constructInsertStatement(long obj_id0,StringBuffer Data,ArrayList Template) {

		  int intCnt = 0;
		  boolean hasRecId=false;
		  String type="";
		  StringBuffer sbValues = new StringBuffer();
		  StringBuffer data_fields = new StringBuffer();
		  StringBuffer tokens = new StringBuffer();
		
		  String tableName=Template.get(0).toString();
		  type=Template.get(1).toString();
		  ArrayList fieldList=(ArrayList)Template.get(2);
		  data_fields.append("(");
		  tokens.insert(0,"insert into ");
		  int iType=Integer.parseInt(type.trim());
		  tokens.append("tm_"+tableName);
		  data_fields.append("obj_id0");
		  // Type 9 tables containing event_essentials_t write nothing. Other type 9 tables get a
		  // rec_id column, and the first '#' value of each element is used as that rec_id.
		  if(iType==9){
			if (!Data.equals("||")){
				if(tableName.contains("event_essentials_t")){
					return;
				}
				hasRecId=true;
				data_fields.append(",rec_id");
			}
		  }
		  // Elements are separated by '|' and values by '#'. For Data "|1#x|2#y" the split gives
		  // "", "1#x" and "2#y": the empty one is skipped, index 1 opens the first select, and
		  // index 2 is joined with UNION ALL and sets flag, after which column names stop being
		  // appended.
		  String[] arrDataFields= Data.toString().split("\\|");
		  int len=arrDataFields.length;
		  
		  boolean flag=false;  // for union all
		  for(int i=0;i<len;i++)
		  {
			  String[] fieldValues;
			  if(!arrDataFields[i].equals("")){
				  if(i>1){
					  sbValues.append(" UNION ALL ");
					  flag=true;
					}
				
				fieldValues=arrDataFields[i].split("#");
				if (hasRecId){
					sbValues.append("select "+obj_id0+','+sqlNumber(fieldValues[0])); //add obj_id
					}
				else{
					sbValues.append("select "+obj_id0); //add obj_id
				}
				int fieldIndex=0;
				for(int j=0;j<fieldValues.length;j++){
					if(hasRecId && j==0)
						continue;
					else{
					 intCnt = intCnt+1;
					 // The column name is the stored name minus its first character. fieldIndex
					 // steps by two per value (name, then type), so an element with more values
					 // than the field list throws IndexOutOfBoundsException.
					 String name= fieldList.get(fieldIndex).toString().substring(1);
					 fieldIndex++;
					 int fld_type=(Integer)fieldList.get(fieldIndex++);
					 if(fieldValues[j]==null  && fld_type!=5 && fld_type!=7){
						 sbValues.append(",null");
					 }
					 
					 if(fld_type==12) { //binary
						 // utl_raw.cast_to_raw binary to raw to stored in DB.
						 if(flag==false)
							data_fields.append(","+name);
						 	sbValues.append(",utl_raw.cast_to_raw("+sqlString(fieldValues[j])+")");
 					 }
					 else if((fld_type==5) || (fld_type==6) || (fld_type==16)) { //value written as a quoted literal
						 	if(flag==false)
						 		data_fields.append(","+name);
						 	sbValues.append(","+sqlString(fieldValues[j]));
					 }
					 else if(fld_type==7){ //poid
						 	// Splits a poid value on spaces into db, type, id0 and rev, each
						 	// written to its own column; "1 /account 42 0" gives 1, '/account',
						 	// 42, 0. An empty value becomes null, '', null, null, while a
						 	// non-empty value with fewer than four parts throws
						 	// ArrayIndexOutOfBoundsException.
						 	String[] getPoidFields= fieldValues[j].split("\\ ");
						 	if(fieldValues[j].equals("")){
						 		getPoidFields= new String[4];
						 		getPoidFields[0] = null;
						 		getPoidFields[1] = "";
						 		getPoidFields[2] = null;
						 		getPoidFields[3] = null;
						 	}
						 	if(flag==false){
						 		data_fields.append(","+name+"_db");
						 		data_fields.append(","+name+"_type");
						 		data_fields.append(","+name+"_id0");
						 		data_fields.append(","+name+"_rev");
						 	}
						 	sbValues.append(","+sqlNumber(getPoidFields[0]));
						 	sbValues.append(","+sqlString(getPoidFields[1]));
						 	sbValues.append(","+sqlNumber(getPoidFields[2]));
						 	sbValues.append(","+sqlNumber(getPoidFields[3]));
					 }
					 else{
						 
						if(flag==false){
							data_fields.append(","+name);
						}
					 	// Non-numeric text here raises NumberFormatException from sqlNumber, which
					 	// leaves expandMatchingEvents unwrapped because it is not an SQLException.
					 	sbValues.append(","+sqlNumber(fieldValues[j]));
					 }
					}
				}
				sbValues.append(" from dual");
			}
		  }
		  data_fields.append(")");

 			// only emit an insert when at least one field value was read
 			if(intCnt!=0){
 					tokens.append(" " + data_fields);
 	 				tokens.append(" " + sbValues);
 				// The first event for a table stores the whole insert. Later events append only
 				// their selects with UNION ALL, under the column list written by the first.
 				if(insertList.get(tableName)==null)
 					insertList.put(tableName,tokens);
 				else
 				{
 					insertList.put(tableName,insertList.get(tableName).append(" UNION ALL "+sbValues));
 				}
 			}
 	  }
	  
	  /**
	   * Quotes text as a SQL literal by doubling single quotes, so it's becomes 'it''s'; null
	   * becomes the keyword null.
	   */
	  private static String sqlString(String value) {
		  if (value == null)
			  return "null";
		  return "'" + value.replace("'", "''") + "'";
	  }

	  /**
	   * Empty text and a literal "null" in any letter case become SQL null. Non-numeric text throws
	   * NumberFormatException. toPlainString keeps exponent notation out of the SQL.
	   */
	  private static String sqlNumber(String value) {
		  if (value == null || value.trim().isEmpty() || value.trim().equalsIgnoreCase("null"))
			  return "null";
		  return new BigDecimal(value.trim()).toPlainString();
	  }

	  /**
	   * Post-order walk that adds lists met at depth 1 or deeper to splitList. It leaves a list at
	   * its first non-list entry, so a [name, type, child] entry stops at its name and is added
	   * without its children, while templates, which hold only such entries, are walked in full.
	   */
	  public static void splitArrayListTableWise(ArrayList al,int depth) {
								 
		    int len = al.size();

		    for(int i=0;i<len;i++) 
		    {
				Object entry = al.get(i);
				if(entry instanceof ArrayList) {
					splitArrayListTableWise((ArrayList)entry, depth+1);
					if(depth!=0)
						splitList.add(entry);
			  }
			else
				return;
		    }
	}

    /**
     * The query must return poid_id0, event type, revision and the compact clob, in that order.
     * Events already in tm_event_t with the same poid_id0 and POID_REV are skipped, but the
     * per-event check only runs when the table had rows beforehand. Returns the number of
     * statements runInsertOnDB executed; SQL errors are rethrown as Exception carrying only the
     * message.
     */
    public static int expandMatchingEvents(String query) throws InterruptedException, Exception{
    
    	try {
    	StringBuffer finalInsertString = new StringBuffer("");
    	insertList = new HashMap();
    	long obj_id0;
    	String EventType;
    	int rev_id;
    	Clob clobValue;
    	String CompactString;
    	    	
    	Statement stmt = con.createStatement();
    	int rowcount=0;
    	String strRowCount="select count(*) from tm_event_t";
	    ResultSet rs = stmt.executeQuery(strRowCount);
	    rs.next();
	    rowcount = rs.getInt(1);
	    rs.close();
	    stmt.close();

    	Statement sm= con.createStatement();
    	ResultSet rsEvent = sm.executeQuery(query);
    	
    	while(rsEvent.next()){
    	    obj_id0= rsEvent.getLong(1) ;
    		EventType = rsEvent.getString(2);
    		rev_id = rsEvent.getInt(3);
    		clobValue = rsEvent.getClob(4);
    		int existingCount=0;
    		// skip events already expanded into tm_event_t
    		if(rowcount>0){
   	 			Statement stmt1 = con.createStatement();
   	 			String strCount="select count(*) from tm_event_t where tm_event_t.poid_id0="+obj_id0+" and tm_event_t.POID_REV="+rev_id;
   	 			ResultSet rs1 = stmt1.executeQuery(strCount);
   	 			rs1.next();
   	 			existingCount = rs1.getInt(1);
   	 			rs1.close();
   	 			stmt1.close();
    		}
	        if(existingCount==0){
	        	// The event_t copy grows as one INSERT ... SELECT, with one UNION ALL branch per
	        	// new event.
	        	if(finalInsertString.toString().equals(""))
	        		finalInsertString.append("insert into tm_event_t select * from event_t where poid_id0="+obj_id0);
	        	else
	        		finalInsertString.append(" UNION ALL select * from event_t where poid_id0="+obj_id0);
	        	ArrayList EventTypeTemplate = TemplateOfEventType(EventType);
	        	// Reads the whole clob as text; the int cast limits the read to Integer.MAX_VALUE
	        	// characters.
	        	CompactString = clobValue.getSubString(1, (int) clobValue.length());
	        	parseCompactString(obj_id0,EventTypeTemplate,CompactString);
	        }
		}
    	rsEvent.close();
    	sm.close();

    	if(!finalInsertString.toString().equals(""))
    			insertList.put("event_t",finalInsertString);

	    return runInsertOnDB();
    }

    catch(SQLException e){
    		throw new Exception(e.getMessage());
    }
}
    
    /**
     * Executes each buffered statement on one Statement in HashMap key order, which is
     * unspecified, and returns how many ran. A failure stops the loop, leaves the earlier
     * statements uncommitted, and is rethrown as Exception.
     */
    public static int runInsertOnDB() throws Exception{
    	try {
    	int i=0;
    	Statement stmt = con.createStatement();
    	Iterator<String> itr = insertList.keySet().iterator();
    	while (itr.hasNext()) {
    		i++;
    		ResultSet rs2 = stmt.executeQuery(insertList.get(itr.next()).toString());
    		rs2.close();
    	}
    	stmt.close();
    	return i;
    	}
    	catch(SQLException e){
    		
    		throw new Exception(e.getMessage());
    	}
    	}
}
