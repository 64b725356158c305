/*
 * Accepts names ending in any of cwExtensions and, when built with tryZip true, also names ending
 * in ".zip" ignoring case. The directory argument is never consulted.
 */
import java.io.File;
import java.io.FilenameFilter;

public
class PuzzleFileFilter implements FilenameFilter
{
private boolean includeZip;
//-----------------------------------------------------------------------------
public PuzzleFileFilter (boolean tryZip)
{
includeZip = tryZip;
}
//-----------------------------------------------------------------------------
public boolean accept(File f, String s)
{
int n = s.length();

if (WidgetUtils.endsWithAny(s, FileConstants.cwExtensions, n))
    return true;

if (includeZip)
    return WidgetUtils.endsWithIgnoreCase(s, FileConstants.zipExtension, n);

return false;
}

}
