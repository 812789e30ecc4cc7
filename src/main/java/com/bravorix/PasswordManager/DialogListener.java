/*
 * Single-method callback a dialog calls with its result; BoxActivity's search reads it with
 * toString().
 */
package com.bravorix.PasswordManager;

public interface DialogListener { 
	  /**
	    * DialogListener用户监听Dialog结束后的回调。
	    */
	  public void callback(Object ret);
}
