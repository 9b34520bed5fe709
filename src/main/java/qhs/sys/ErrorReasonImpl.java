/*
 * Holds an error tip from set(); get() returns a fixed default text while the tip is null.
 */
package qhs.sys;

import qhs.interfaces.ErrorReason;

/**
 * 错误原因类，包含错误原因的提示。<br>
 */
public class ErrorReasonImpl implements ErrorReason{

	private String tip = null;
	
	public void set(String tip){
		this.tip = tip;
	}
	
	@Override
	public String get(){
		if(tip!=null){
			return tip;
		}
		return "未知错误。";
	}
}
