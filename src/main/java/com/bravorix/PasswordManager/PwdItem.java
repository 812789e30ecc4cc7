/*
 * Holds one list entry: an id, a status image resource, password text and a description, all set
 * through the constructor.
 */
package com.bravorix.PasswordManager;

public class PwdItem {
    public int Id;
    public int StatusImage;
    public String Describe;
    public String Password;

    public PwdItem(int Id,int StatusImage,String Password, String Describe) {
        this.Id = Id;
        this.StatusImage = StatusImage;
        this.Password = Password;
        this.Describe = Describe;
    }
}
