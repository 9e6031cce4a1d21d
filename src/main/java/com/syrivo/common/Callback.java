/*
 * Declares a callback whose value is handed in through setResult and whose work runs on execute.
 */
package com.syrivo.common;

public interface Callback {
	public void execute();
	public void setResult(Object val);
}
