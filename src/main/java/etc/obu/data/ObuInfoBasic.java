/*
 * Public mutable fields with no logic; the strings start null.
 */
package etc.obu.data;

public class ObuInfoBasic {
	public String verno;
	public String agreeno;
	public int state;
	public int agreelen = 0;
	public int vernolen = 0;
}
