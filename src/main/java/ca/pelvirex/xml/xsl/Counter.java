package ca.pelvirex.xml.xsl;

/**Convenience class for XSL transforms**/
public class Counter {
    int val = 0;
    public String getValuePP() {
	// Returns the value, then increments: "0" first, then "1".
	return val++ + "";
    }
    public String getValue() {
	return val + "";
    }
}
