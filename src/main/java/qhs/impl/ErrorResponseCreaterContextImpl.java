/*
 * Wraps a jar-loaded error-response class behind ErrorResponseCreaterContext. The constructor
 * checks that the class is top-level with a public no-argument constructor. It then requires a
 * public, non-static void invoke(ThreadContext, ErrorReason) and a public, non-static String
 * update(String), and only then creates one instance. The synchronized invoke and update methods
 * forward to that instance through the cached Method objects.
 */
package qhs.impl;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import qhs.interfaces.ClassContext;
import qhs.interfaces.ErrorReason;
import qhs.interfaces.ErrorResponseCreaterContext;
import qhs.interfaces.ThreadContext;

/**
 * 错误响应创建器的 上 下文 类实现类。<br>
 */
@SuppressWarnings("all")//忽略全部警告。
public class ErrorResponseCreaterContextImpl implements ErrorResponseCreaterContext
{

	public ErrorResponseCreaterContextImpl(final ClassContext classContext) throws Throwable
	{
		String firstErrorMessagePrefix = null;
		firstErrorMessagePrefix = "“" + classContext.getJarFilePath() + "”文件内部的";
		Class cls = classContext.getLoadedClass();
		if( cls.getEnclosingClass() != null ){
			throw new Exception(firstErrorMessagePrefix + cls.getCanonicalName() + "类不是顶层类");
		}
		try{
			cls.getConstructor();
		}catch( Exception e ){
			throw new Exception(firstErrorMessagePrefix + cls.getCanonicalName() + "类" + "未定义有公开的、无参数的构造器");
		}

		String secondErrorMessagePrefix = null;
		secondErrorMessagePrefix = firstErrorMessagePrefix + cls.getCanonicalName() + "类" + "未定义有“public ";
		String errorMessage = null;
		errorMessage = secondErrorMessagePrefix + "void " + "invoke" + "(" + ThreadContext.class.getCanonicalName() + " tc, " + ErrorReason.class.getCanonicalName() + " er" + ")”实例方法";

		Method inv = null;
		try{
			// The parameter types must match exactly, and the method must be declared on cls
			// itself rather than inherited.
			inv = cls.getDeclaredMethod("invoke",
										ThreadContext.class,
										ErrorReason.class);
		}catch( Exception e ){
			throw new Exception(errorMessage);
		}
		int mod = inv.getModifiers();
		if( ! Modifier.isPublic(mod) ){
			throw new Exception(errorMessage);
		}
		if( Modifier.isStatic(mod) ){
			throw new Exception(errorMessage);
		}
		if( inv.getReturnType() != void.class ){
			throw new Exception(errorMessage);
		}

		secondErrorMessagePrefix = null;
		secondErrorMessagePrefix = firstErrorMessagePrefix + cls.getCanonicalName() + "类" + "未定义有“public ";
		errorMessage = null;
		errorMessage = secondErrorMessagePrefix + String.class.getCanonicalName() + " update" + "(" + String.class.getCanonicalName() + " str" + ")”实例方法";

		Method up = null;
		try{
			up = cls.getDeclaredMethod("update",
									   String.class);
		}catch( Exception e ){
			throw new Exception(errorMessage);
		}
		mod = up.getModifiers();
		if( ! Modifier.isPublic(mod) ){
			throw new Exception(errorMessage);
		}
		if( Modifier.isStatic(mod) ){
			throw new Exception(errorMessage);
		}
		// The return type must be exactly String.
		if( up.getReturnType() != String.class ){
			throw new Exception(errorMessage);
		}

		// The instance is created only after both methods pass their checks.
		this.creater = cls.newInstance();
		this.invoke = inv;
		this.update = up;
		this.classContext = classContext;
	}

//数据成员

	final private ClassContext classContext;
	final private Object creater;
	final private Method invoke;
	final private Method update;

//类上下文

	public synchronized ClassContext getClassContext(){
		return this.classContext;
	}

//invoke

	public synchronized void invoke(final ThreadContext tc, final ErrorReason er) throws Throwable
	{
		this.invoke.invoke(this.creater,
						   tc,
						   er);
	}

//update

	public synchronized String update(final String str) throws Throwable
	{
		// The cast is valid because the constructor required update to return String; a null
		// result passes through unchanged.
		return (String)this.update.invoke(this.creater,
										  str);
	}

}
