/*
 * Plain holder for one social-login profile, filled through setData and setTokenData. Every field
 * starts as an empty string, so none is null unless a setter passes null.
 */
package kr.co.mimetor.jangbojacom.custom;

public class SnsData {


    public String id;
    public String snsToken;
    public String name;
    public String hpNumber;
    public String email;
    public String snsType;


    public SnsData(String _snsType) {
        id = "";
        snsToken = "";
        name = "";
        hpNumber = "";
        email = "";
        snsType = "";

        snsType = _snsType;
    }

    public void setData(String _id, String _name, String _hpNumber, String _email) {
        id = _id;
        name = _name;
        hpNumber = _hpNumber;
        email = _email;
    }

    public void setTokenData(String _token) {
        snsToken = _token;
    }

    /**
     * Blanks every field except snsType, so the same object can be refilled for the same provider.
     */
    public void initData() {
        id = "";
        snsToken = "";
        name = "";
        hpNumber = "";
        email = "";
    }
}
