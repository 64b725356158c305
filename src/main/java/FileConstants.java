/*
 * Holds shared constants for file handling: code tables, lists of file extensions, and date
 * formatters with the pattern dd-MMM-yyyy. It also holds one mutable static Vector, dayNames.
 */
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Vector;

public
class FileConstants
{
public static final byte[] emptyBytes = new byte[0];
public static final byte[] integerCodes = {3};
public static final byte[] dateCodes = {1,5,6,4,};

/**
 * Holds eight rows, and rows 6 and 7 are null, so code that indexes this table must handle a null
 * row.
 */
public static final byte[][] codeTable =
    {emptyBytes,integerCodes,dateCodes,{7},emptyBytes,
     {0,1,5,6,4},null,null};

public static final Vector emptyVector = new Vector(0);
public static final String[] emptyStrings = new String[0];

public static final String zipExtension = ".zip";
public static final String nullExtension = null;
/**
 * The last entry is null, so any loop over this array must allow for a null element.
 */
public static final String[] puzzleExtensions =
{   ".puz",
    ".ccj",
    ".htm",
    ".html",
    zipExtension,
    "/",
    ".txt",
    ".dat",
    ".wiz",
      ".cwe",
      ".xp",
      ".grd",
      ".tvg",
      ".ecl",
      ".crpdat",
      ".cwa",
    ".shf",
    ".zxw",
    ".web",
    ".cwd",
    ".cwk", ".cw3",
    nullExtension};

public static final String[] primaryExtensions =
    { ".puz", ".ccj", ".web", ".cwe", ".grd"};

public static final String[] cwExtensions =
    { ".puz", ".cwk", ".cw3"};

public static final boolean[] allEnabled = {true,true,true};

public static final SimpleDateFormat dateFormat =
    new SimpleDateFormat("dd-MMM-yyyy", java.util.Locale.US);
/**
 * When the default locale is US, this reuses the same dateFormat instance. Otherwise month
 * abbreviations follow the default locale.
 */
public static final SimpleDateFormat defaultDateFormat =
    Locale.getDefault().equals(Locale.US) ? dateFormat :
    new SimpleDateFormat("dd-MMM-yyyy");

/**
 * Names of the day rules (the daysEN list), set when the program starts.
 */
public static Vector dayNames = null;
}
