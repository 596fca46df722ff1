/*
 * Describes one result column (type, display name, units, default warn and critical thresholds)
 * and converts its values between raw objects, strings and display text. Numeric fields use
 * sentinel values for null: -1 for int, float and double, and 0 for long. The format overloads
 * divide by nDivisor before display, and floating-point types are cut or padded to nDecimalPlaces
 * by toDP. parse turns stored text back into a boxed value of the field's type.
 */
package priravik.server;

public class DatabaseField
{
	/**
	 * Type codes; parse, format, isNullValue and getNullValueString all switch on these.
	 */
	public final static short DATATYPE_LONG =		1;
	public final static short DATATYPE_INT =		2;
	public final static short DATATYPE_STRING =		3;
	public final static short DATATYPE_DOUBLE =		4;
	public final static short DATATYPE_FLOAT =		5;

	public String iname;
	public String displayName;
	public String units;
	public String description;
	public short datatype;
	public boolean bHigherIsBetter;
	public int nDecimalPlaces;
	public int defaultWarnValue;
	public int defaultCriticalValue;
	/**
	 * Each format overload divides by this before display, so 2048 with a divisor of 1024 shows as
	 * "2"; integer types truncate the quotient.
	 */
	public int nDivisor = 1;
	public IPlugin plugin;
	
	public DatabaseField(IPlugin plugin,String iname,String displayName,String description,String units,short datatype,int defaultWarnValue,int defaultCriticalValue,boolean bHigherIsBetter,int nDecimalPlaces)
	{
		this(plugin,iname,displayName,description,units,datatype,defaultWarnValue,defaultCriticalValue,bHigherIsBetter,nDecimalPlaces,1);
	}

	public DatabaseField(IPlugin plugin,String iname,String displayName,String description,String units,short datatype,int defaultWarnValue,int defaultCriticalValue,boolean bHigherIsBetter,int nDecimalPlaces,int nDivisor)
	{
		this.plugin = plugin;
		this.iname = iname;
		this.displayName = displayName;
		this.description = description;
		this.units = units;
		this.datatype = datatype;
		this.defaultWarnValue = defaultWarnValue;
		this.defaultCriticalValue = defaultCriticalValue;
		this.bHigherIsBetter = bHigherIsBetter;
		// Integer and string fields always get 0 decimal places, whatever the caller passed.
		this.nDecimalPlaces = (datatype == DATATYPE_FLOAT || datatype == DATATYPE_DOUBLE) ? nDecimalPlaces : 0;
		this.nDivisor = nDivisor;
	}

	// null values: -1 for int and floating point, 0 for long

	public String format(double d)
	{
		// The -1.0 sentinel shows as "0" here, unlike format(Object), which shows "-"; for example
		// 1234.5 with divisor 10 and 2 places gives "123.45".
		return d == -1.0 ? "0" : toDP(""+(d / nDivisor),nDecimalPlaces);
	}

	public String format(long l)
	{
		boolean bNull = (l == 0L);
		// Integer division truncates: 1999 with divisor 1000 gives "1".
		return bNull ?  "0" : ""+(l/nDivisor);
	}

	public String format(Object o)
	{
		// The value's class must match the field's type family; an Integer passed to a FLOAT field
		// falls through to "-".
		if ((o != null) && ((datatype == DATATYPE_FLOAT) || (datatype == DATATYPE_DOUBLE)) && (o instanceof Float || o instanceof Double)) {
			double dVal = ((Number)o).doubleValue();
			return dVal == -1.0 ? "-" : toDP(""+(dVal / nDivisor),nDecimalPlaces);
		}
		else if ((o != null) && (datatype == DATATYPE_INT || datatype == DATATYPE_LONG) && (o instanceof Integer || o instanceof Long)) {
			// The sentinel depends on the boxed class, not the datatype: -1 for Integer, 0 for
			// Long.
			boolean bNull = (o instanceof Integer && ((Number)o).intValue() == -1) ||
							(o instanceof Long && ((Number)o).longValue() == 0L);
			Number val = (o instanceof Integer) ? (Number)new Integer(((Integer)o).intValue()/nDivisor) : (Number)new Long(((Long)o).longValue()/nDivisor);
			return bNull ?  "-" : ""+val.toString();
		}
		else if (o != null && datatype == DATATYPE_STRING) {
			return o.toString();
		}
		else
			return "-";
	}

	// displays a number to a certain number of decimal places
	// for example toDP(234.233444,2) = 234.23
	// and toDP(234.0,2) = 234.00

	private static String toDP(String s,int nDecimalPlaces)
	{
		int nDPInd = s.indexOf(".");					// find the decimal place
		if (nDecimalPlaces == 0) {
			return (nDPInd >= 0) ? s.substring(0,nDPInd) : s;
		}
		// Counts the digits after the point, e.g. 6 for "234.233444"; extra digits are chopped
		// rather than rounded, so 234.239 becomes "234.23".
		int nCurDP = s.length() - nDPInd - 1;
		if (nCurDP == nDecimalPlaces) return s;			// number to display correct
		if (nCurDP > nDecimalPlaces)					// chop off excess
			return s.substring(0,nDPInd + 1 + nDecimalPlaces);
		for (int i=0; i < nDecimalPlaces - nCurDP; i++)	// just add some zeroes
			s += "0";
		return s;
	}

	public boolean isNullValue(Object o)
	{
		// For numeric fields, any non-Number object counts as null; a STRING field is null only
		// when the reference is null.
		if (o == null) return true;   // by definition
		if (datatype == DATATYPE_INT) {
			return o instanceof Number ? ((Integer)o).intValue() == -1 : true;
		}
		else if (datatype == DATATYPE_LONG) {
			return o instanceof Number ? ((Number)o).longValue() == 0L : true;
		}
		else if (datatype == DATATYPE_FLOAT || datatype == DATATYPE_DOUBLE) {
			return o instanceof Number ? ((Number)o).doubleValue() == -1.0 : true;
		}
		else
			return false;
	}

	/**
	 * For numeric types this returns the text that parse turns back into a sentinel isNullValue
	 * accepts, e.g. "0" parses to Long 0 for a LONG field.
	 */
	public String getNullValueString()
	{
		switch(datatype)
		{
		case DATATYPE_INT:
			return "-1";
		case DATATYPE_DOUBLE:
			return "-1";
		case DATATYPE_FLOAT:
			return "-1";
		case DATATYPE_LONG:
			return "0";
		case DATATYPE_STRING:
			return "";
		default:
			return "";
		}
	}

	/**
	 * Malformed or null text makes valueOf throw, and the catch returns null, which isNullValue
	 * also treats as null; unknown type codes return null too.
	 */
	public Object parse(String sVal)
	{
		try {
			switch(datatype)
			{
			case DATATYPE_INT:
				return Integer.valueOf(sVal);
			case DATATYPE_DOUBLE:
				return Double.valueOf(sVal);
			case DATATYPE_FLOAT:
				return Float.valueOf(sVal);
			case DATATYPE_LONG:
				return Long.valueOf(sVal);
			case DATATYPE_STRING:
				return sVal;
			default:
				return null;
			}
		}
		catch (Exception e)
		{
			return null;
		}
	}
}
