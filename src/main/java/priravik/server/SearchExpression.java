package priravik.server;

import com.pelvetro.util.U;

import java.util.StringTokenizer;

/**
 * SearchExpression provides some search and validation facilities for use by the search functions
 * of myspeed server.
 */
public class SearchExpression
{
	private static final Object NULL_VALUE = new Object();

	/**
	 * Validates the expression supplied
	 * 
	 * @param a_exp The expression that is to be validated
	 * 
	 * @return null if the expression is valid or a String describing the error otherwise
	 */
	public static String validate(String a_exp)
	{
		try
		{
			evaluate(a_exp,null);
			return null;
		}
		catch(SearchExpressionException e)
		{
			return e.getMessage();
		}
	}
		
	/**
	 * Tests the expression against a PluginTest object
	 * 
	 * @param   a_exp The expression that is to be validated
	 * @param   a_test The plugin test to validate the expression against, or null to only validate
	 * 
	 * @return  True if the expression matched the test data (or, without test data, if the
	 *          expression was valid), false otherwise.
	 *          
	 * @throws  SearchExpressionException Thrown if the expression itself was invalid due to syntax or
	 *          field/data errors.
	 */
	public static boolean evaluate(String a_exp, PluginTest a_test) throws SearchExpressionException
	{
		String returnkey = a_exp;
		try
		{
			// convert the case so that any upper case letters are lower case
			// from this stage on the expression works using lower case.
			returnkey = returnkey.toLowerCase();
			
			// decode &lt and &gt into < and > signs
			returnkey = U.replace(returnkey,"&lt;","<");
			returnkey = U.replace(returnkey,"&gt;",">");
			
			// evaluate all the round brackets
			int red;
			while((red = returnkey.indexOf(')')) >= 0)
			{
				int redstart = returnkey.substring(0,red).lastIndexOf('(');
				if ( redstart >= 0 )
				{
					String expression = returnkey.substring(redstart+1,red);
					boolean ret = evaluate(expression,a_test);
					returnkey = returnkey.substring(0,redstart) + (ret ? "t" : "f") + returnkey.substring(red + 1);
				}
				else
					throw new SearchExpressionException("Mismatched brackets");
			}
			
			int and;
			while((and = returnkey.indexOf(" and ")) >= 0)
			{
				// we've got an and between two terms so find those terms
				// and validate them
				int termstart = findTermStart(returnkey,and);
				int termend = findTermEnd(returnkey,and + 5);
				termend += and + 5;
								
				// evaluate the left side of the term
				boolean left = evaluateTerm(returnkey.substring(termstart,and),a_test);
				if ( a_test == null || left )
				{
					// the right side decides the result, and without
					// test data it still has to be validated
					boolean right = evaluateTerm(returnkey.substring(and + 5,termend),a_test);
					returnkey = returnkey.substring(0,termstart) + (right ? "t" : "f") + returnkey.substring(termend);
				}
				else
				{
					// we have a failure to match so no
					// reason to evaluate the right side - 
					// if we had no test data we still need
					// to evaluate it.
					returnkey = returnkey.substring(0,termstart) + "f" + returnkey.substring(termend);
				}
			}						
	
			int or;
			while((or = returnkey.indexOf(" or ")) >= 0)
			{
				// we've got an or between two terms so find those terms
				// and validate them
				int termstart = findTermStart(returnkey,or);
				int termend = findTermEnd(returnkey,or + 4);
				termend += or + 4;
				// evaluate the left side of the term
				boolean left = evaluateTerm(returnkey.substring(termstart,or),a_test);
				if ( a_test == null || !left )
				{
					boolean right = evaluateTerm(returnkey.substring(or + 4,termend),a_test);
					returnkey = returnkey.substring(0,termstart) + (right ? "t" : "f") + returnkey.substring(termend);
				}
				else
				{
					returnkey = returnkey.substring(0,termstart) + "t" + returnkey.substring(termend);					
				}
			}
			
			return evaluateTerm(returnkey.trim(),a_test);			
		}
		catch(IllegalArgumentException e)
		{
			Boot.appLog("SearchExpression.evaluate illegalargumentexception " + e.getMessage() + (returnkey == null ? "" : " " + returnkey.trim() ));
			return false;
		}		
	}
		
	private static int findTermStart(String a_exp, int a_pos)
	{
		// find the previous and or or - but look for the round brackets in case
		// we have (a=b) and (c=d) - in this case the second term must be reported
		// as starting at the bracket so we start with that.
		String chk = a_exp.substring(0,a_pos);
		int start = chk.lastIndexOf("(");
		int and = chk.lastIndexOf(" and ");
		int or = chk.lastIndexOf(" or ");
		if ( start == -1 && and == -1 && or == -1 )
			return 0;
		return Math.max(start + 1,Math.max(and + 5,or + 4));
	}
	
	private static int findTermEnd(String a_exp, int a_pos)
	{
		// first find (from the end position) the closing round bracket or next and or next or
		String chk = a_exp.substring(a_pos);
		int red = chk.indexOf(")");
		int and = chk.indexOf(" and ");
		int or = chk.indexOf(" or ");
		
		if ( red == -1 && and == -1 && or == -1 )
			return chk.length();
		return Math.min(red == -1 ? Integer.MAX_VALUE : red,Math.min(and == -1 ? Integer.MAX_VALUE : and,or == -1 ? Integer.MAX_VALUE : or));
	}
	
	private static boolean evaluateTerm(String a_term, PluginTest a_test) throws SearchExpressionException
	{
		if ( a_term == null || "".equals(a_term) )
			throw new SearchExpressionException("Unrecognised term: '"+a_term+"'");

		if ( "f".equals(a_term) )
			return false;
		if ( "t".equals(a_term) )
			return true;
		
		// an operator not handled for numeric fields leaves this as true
		String result = "true";

		String ocp[] = {"<=",">=","!=","=","<",">","^"};
		String operator = null;
		int loc = -1;
		for(int i=0;i<ocp.length;i++)
		{
			loc = a_term.indexOf(ocp[i]);
			if ( loc >= 0 )
			{
				operator = ocp[i];
				break;
			}
		}
		
		if ( operator == null )			
			throw new SearchExpressionException("Unrecognised operator in expression '"+a_term+"'");
		
		String fieldname = a_term.substring(0,loc).trim();
		String data = loc + operator.length() >= a_term.length() ? "" : a_term.substring(loc + operator.length()).trim();
		if ( data.equals("") )
			throw new SearchExpressionException("No comparison data specified for comparison operator '" + operator + "' in expression '"+a_term+"'");

		// first of all try to turn this into something other than a string
		Object fieldvalue = a_test == null ? null : getValueForField(fieldname,a_test);
		
		// if there was no data to test against and the field is valid
		// we return true so that no matter what other data there is the
		// system will tell us how many records are going to match this.
		if ( fieldvalue == null && a_test != null )
		{
			throw new SearchExpressionException("Unrecognised field in expression '"+a_term+"'");
		}
		if ( fieldvalue == null && a_test == null )
		{
			// see if the field name is recognised from any plugin - if it is
			// then just return true - but only if the operator isn't - <,><=,>=
			short fieldtype = getFieldType(fieldname);
			if ( fieldtype == 0 )
				throw new SearchExpressionException("Unrecognised field in expression '"+a_term+"'");
			if ( fieldtype == 3 ) 
			{
				if ( operator.equals("=") ||  operator.equals("!=") || operator.equals("^") )
					return true;
				else
					throw new SearchExpressionException("Operator '" + operator + "' is not valid for field '" + fieldname + "'");
			}
			// for numeric fields there is no way at this stage of verifying that the right hand
			// side of the term is actually a number without testing against actual data
			return true;		
		}
		
		if ( fieldvalue == NULL_VALUE )
			throw new IllegalArgumentException();
		
		if ( fieldvalue instanceof Double || fieldvalue instanceof Float )
		{
			// we've got a floating point number
			double numleft = fieldvalue instanceof Double ? ((Double)fieldvalue).doubleValue() : ((Float)fieldvalue).floatValue();
			double numright = 0;
			try
			{
				numright = Double.valueOf(data).doubleValue();					
			}
			catch(Exception e)
			{
				// the right hand side of the equation is not a double
				throw new SearchExpressionException(data + " is not a number");
			}
			if ( operator.equals("=") )
			{
				if ( numleft == numright )
					result = "true";				
				else
					result = "false";
			}
			else if ( operator.equals("<") )
			{
				if ( numleft < numright )
					result = "true";				
				else
					result = "false";			
			}
			else if ( operator.equals(">") )
			{
				if ( numleft > numright )
					result = "true";				
				else
					result = "false";			
			}
			else if ( operator.equals("<=") )
			{
				if ( numleft <= numright )
					result = "true";				
				else
					result = "false";			
			}
			else if ( operator.equals(">=") )
			{
				if ( numleft >= numright )
					result = "true";				
				else
					result = "false";			
			}
			else if ( operator.equals("!=") )
			{
				if ( numleft != numright )
					result = "true";				
				else
					result = "false";			
			}						
		}
		else if ( fieldvalue instanceof Integer || fieldvalue instanceof Long )
		{
			// we've got an integer number
			long numleft = fieldvalue instanceof Long ? ((Long)fieldvalue).longValue() : ((Integer)fieldvalue).intValue();
			long numright = 0;
			try
			{
				numright = Long.parseLong(data);
			}
			catch(Exception e)
			{
				// the right hand side of the equation is not an integer
				throw new SearchExpressionException(data + " is not an integer");
			}
			if ( operator.equals("=") )
			{
				if ( numleft == numright )
					result = "true";				
				else
					result = "false";
			}
			else if ( operator.equals("<") )
			{
				if ( numleft < numright )
					result = "true";				
				else
					result = "false";			
			}
			else if ( operator.equals(">") )
			{
				if ( numleft > numright )
					result = "true";				
				else
					result = "false";			
			}
			else if ( operator.equals("<=") )
			{
				if ( numleft <= numright )
					result = "true";				
				else
					result = "false";			
			}
			else if ( operator.equals(">=") )
			{
				if ( numleft >= numright )
					result = "true";				
				else
					result = "false";			
			}
			else if ( operator.equals("!=") )
			{
				if ( numleft != numright )
					result = "true";				
				else
					result = "false";			
			}
		}
		else
		{
			String fieldstr = fieldvalue == null ? "" : fieldvalue.toString();
			
			// set return to false because we have a ascii string
			result = "false";
	
			if ( !operator.equals("=") && !operator.equals("!=") && !operator.equals("^") )
				throw new SearchExpressionException("Operator '" + operator + "' is not valid for field '" + fieldname + "'");			

			if ( operator.equals("^") )
			{
				if ( containsSearch(data,fieldstr) )
					result = "true";	
			}
			// otherwise the match must agree with = and disagree with !=
			else if ( !(wildcardSearch(data,fieldstr) ^ operator.equals("=")) ) 
				result = "true";						
		}
		
		return result.equals("true") ? true : false;						
	}
	
	private static short getFieldType(String a_name)
	{
		if ( a_name.equals("ip") )
			return 3;
		if ( a_name.equals("sid") )
			return 3;
		if ( a_name.equals("dns") )
			return 3;
		if ( a_name.equals("testto") )
			return 3;
		if ( a_name.equals("cc") )
			return 3;
		if ( a_name.equals("isp") )
			return 3;
		if ( a_name.equals("serverid") )
			return 2;
		if ( a_name.equals("mssid") )
			return 3;		
		if ( a_name.equals("recordid") )
			return 3;
		if ( a_name.equals("lrecordid") )
			return 1;
		if ( a_name.equals("opop") )
			return 3;
		if ( a_name.equals("tpop") )
			return 3;

		// if we have a value that contains a . then we have a field with 
		// a plugin prefix
		int index = a_name.indexOf('.');
		if ( index > 0 )
		{
			String pluginname = a_name.substring(0,index);
			String fieldname = a_name.substring(index + 1);
			IPlugin plugin = Boot.getPlugins().getPlugin(pluginname);
			
			DatabaseField field = plugin == null ? null : plugin.getDatabaseField(fieldname);
			return field == null ? (short)0 : field.datatype;
		}
		
		// check all the plugins to see if there is a field with this name - this
		// may potentially find encounters in which two plugins have the same field
		// name - however, any data that needs to be directly addressable should
		// be prefixed with the plugin name and reported.
		IPlugin[] plugins = Boot.getPlugins().getPlugins();
		for(int i=0;i<plugins.length;i++)
		{
			DatabaseField field = plugins[i].getDatabaseField(a_name);
			if ( field != null )
			{
				return field.datatype;
			}
		}
		
		// if we get to this point we have no idea what the name represents
		// so return 0
		return 0;
	}
	
	/**
	 * Returns the value of the named field for the test: built-in fields such as ip, sid, dns,
	 * testto, cc, isp, serverid, recordid and plugin database fields.
	 */
	private static Object getValueForField(String a_name, PluginTest a_test)
	{	
		Database database = a_test.getSourceDatabase();
		MasterFile mf = database == null ? null : database.getMasterFile();
		int serverid = a_test.getServerId();
		
		if ( a_name.equals("ip") )
			return IPToRIR.numToIP(a_test.getMasterFileRecord().lLowIP,true);
		if ( a_name.equals("sid") )
			return mf == null ? null : mf.getSid(a_test.getMasterFileRecord().nSid); 
		if ( a_name.equals("dns") )
			return mf == null ? null : mf.getNodeName(a_test.getMasterFileRecord().nHostName);
		if ( a_name.equals("testto") )
			return mf == null ? null : mf.getTestTo(a_test.getMasterFileRecord().nTestTo);
		if ( a_name.equals("cc") )
			return new String(a_test.getMasterFileRecord().cc);
		if ( a_name.equals("isp") )
			return mf == null ? null : mf.getIspName(a_test.getMasterFileRecord().nIsp);
		if ( a_name.equals("serverid") )
			return new Integer(serverid);
		if ( a_name.equals("mssid") )
			return a_test.getRecordId() + (serverid > 0 ? "/" + serverid : "" );
		if ( a_name.equals("recordid") )
			return a_test.getRecordId() + (serverid > 0 ? "/" + serverid : "" );
		if ( a_name.equals("lrecordid") )
			return new Long(a_test.getRecordId());
		if ( a_name.equals("opop") )
			return Boot.getIPALIASes(false).getIpAliasRecord(IPToRIR.numToIP(a_test.getMasterFileRecord().lLowIP,true),IPToRIR.numToIP(a_test.getMasterFileRecord().lLowIP,true));
		if ( a_name.equals("tpop") )
			return mf == null ? null : Boot.getIPALIASes(false).getIpAliasRecord(mf.getTestTo(a_test.getMasterFileRecord().nTestTo),mf.getTestTo(a_test.getMasterFileRecord().nTestTo));
		
		// if we have a value that contains a . then we have a field with 
		// a plugin prefix
		int index = a_name.indexOf('.');
		if ( index > 0 )
		{
			String pluginname = a_name.substring(0,index);
			String fieldname = a_name.substring(index + 1);
			IPlugin plugin = Boot.getPlugins().getPlugin(pluginname);
			
			DatabaseField field = plugin == null ? null : plugin.getDatabaseField(fieldname);
			Object fieldvalue = field == null ? null : plugin.getDatabaseValueForField(field,a_test);
			fieldvalue = fieldvalue == null ? null : applyDivisor(fieldvalue,field.nDivisor);
			
			// see if the field value passed is equivalent to the null-value that might be set in the db
			// for this field - if we find this field then no point in
			// trying to use it with this operator as a numeric value.
			if ( fieldvalue != null && field.isNullValue(fieldvalue) )
				fieldvalue = NULL_VALUE;
			
			return fieldvalue;
		}
		
		// check all the plugins to see if there is a field with this name - this
		// may potentially find encounters in which two plugins have the same field
		// name - however, any data that needs to be directly addressable should
		// be prefixed with the plugin name and reported.
		IPlugin[] plugins = Boot.getPlugins().getPlugins();
		for(int i=0;i<plugins.length;i++)
		{
			DatabaseField field = plugins[i].getDatabaseField(a_name);
			Object value = field == null ? null : plugins[i].getDatabaseValueForField(field,a_test);
			if ( value != null )
				return applyDivisor(value,field.nDivisor);
		}
		
		// if we get to this point we have no idea what the name represents
		// so return null
		return null;
	}
	
	private static Object applyDivisor(Object value, int divisor)
	{
		// divide a number value by the divisor without rounding. Values that are
		// not numbers are returned unconverted.
		if ( value == null || !(value instanceof Number) || divisor <= 1 )
			return value;
		
		if ( value instanceof Long )
			return new Long(((Long)value).longValue()/divisor);
		else if ( value instanceof Integer )
			return new Integer(((Integer)value).intValue()/divisor);	
		else if ( value instanceof Float || value instanceof Double )
		{
			double newvalue = ((Number)value).doubleValue()/divisor;

			// now we have the value back as a double we create an object of the appropriate type
			// to return...
			return value instanceof Float ? (Object)new Float(newvalue) : (Object)new Double(newvalue); 
		}
		else
			return value;
	}

	public static boolean containsSearch(String a_searchfor, String a_data)
	{
		// both parts of the parameter have to be valid
		if ( a_searchfor == null || a_searchfor.length() < 1 )
			return false;
		if ( a_data == null || a_data.length() < 1 )
			return false;

		String search = a_searchfor.toLowerCase();
		String data = a_data.toLowerCase();		
		return data.indexOf(search) > -1;
	}
		
	public static boolean wildcardSearch(String a_searchfor, String a_data)
	{
		// both parts of the parameter have to be valid
		if ( a_data == null || a_searchfor == null )
			return false;
		
		String search = a_searchfor.toLowerCase();
		String data = a_data.toLowerCase();
		
		// corner cases we just compare exactly
		if ( search.equals(data) )
			return true;

		// otherwise we do the more complex wildcard search
		if ( search.indexOf('*') >= 0 )
		{
			StringTokenizer tokenizer = new StringTokenizer(search,"*",true);
			int nOffset = 0;
			boolean bgobble = false;			

			while ( tokenizer.hasMoreTokens() )
			{
				String token = tokenizer.nextToken();
				if ( token.equals("*") )
				{
					bgobble = true;
					continue;
				}
				else
				{
					// search for the token from the offset
					int index = data.indexOf(token,nOffset);
					// a final literal after a * has to match at its last occurrence
					if ( index >= 0 && bgobble && !tokenizer.hasMoreTokens() )
						index = data.lastIndexOf(token);
					if ( index < 0 )
					{
						// we didn't find this token so we fail as we have to have all tokens in
						// the string
						return false;
					}
					else if ( !bgobble )
					{
						// we didn't just have a * but we don't have the token at the begining so
						// we fail
						if ( index != nOffset )
							return false;
					}

					nOffset = index + token.length();
					bgobble = false;					
				}
			}
			
			if ( !search.endsWith("*") )
			{
				// we must now be at the end of the string or fail
				if ( nOffset != data.length() )
					return false;
			}	
			
			return true;
		
		}
		else
			return false;
	}
}
