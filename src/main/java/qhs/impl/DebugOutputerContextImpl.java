/*
 * Loads a debug-output class from a jar through its ClassContext, checks its shape by reflection,
 * then creates one instance and forwards every DebugOutputerContext call to it. The constructor
 * requires a top-level class with a public no-argument constructor. The class must declare public,
 * non-static, void methods initialize(), finish(), and seven methods taking (long, String). The
 * first failed check throws an Exception whose Chinese message names the jar path, the class and
 * the missing signature. After construction, each synchronized forwarding method calls the
 * matching cached Method on the single instance, so calls through one wrapper run one at a time.
 */
package qhs.impl;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import qhs.interfaces.ClassContext;
import qhs.interfaces.DebugOutputerContext;

/**
 * Debug日志输出器的 上 下文 类实现类。<br>
 */
@SuppressWarnings("all")//忽略全部警告。
public class DebugOutputerContextImpl implements DebugOutputerContext
{

	/**
	 * Finds a method named methodName with exactly the parameters (long, String) and requires it
	 * to be public, non-static and void; on any failure it throws a plain Exception carrying the
	 * caller's message.
	 */
	private Method checkMethod(final Class cls, final String methodName, final String errorMessage) throws Throwable
	{
		Method dom = null;
		try{
			// getDeclaredMethod sees only methods declared on cls itself, so a matching method
			// inherited from a superclass fails this lookup.
			dom = cls.getDeclaredMethod(methodName,
										long.class,String.class);
		}catch( Exception e ){
			// The lookup exception is discarded and only the caller's message is kept.
			throw new Exception(errorMessage);
		}
		int mod = dom.getModifiers();
		if( ! Modifier.isPublic(mod) ){
			throw new Exception(errorMessage);
		}
		if( Modifier.isStatic(mod) ){
			throw new Exception(errorMessage);
		}
		// The comparison is by identity, so only a true void return passes.
		if( dom.getReturnType() != void.class ){
			throw new Exception(errorMessage);
		}
		return dom;
	}

	/**
	 * Runs every check before any instance is built, so a rejected class never has its constructor
	 * run.
	 */
	public DebugOutputerContextImpl(final ClassContext classContext) throws Throwable
	{
		Method i = null;
		Method o = null;
		Method or = null;
		Method ore = null;
		Method oreqds = null;
		Method oresds = null;
		Method orf = null;
		Method osf = null;
		Method f = null;
		String secondErrorMessagePrefix = null;
		String thirdErrorMessagePrefix = null;
		String errorMessage = null;
		secondErrorMessagePrefix = "“" + classContext.getJarFilePath() + "”文件内部的";
		Class cls = classContext.getLoadedClass();
		// Nested, inner, local and anonymous classes all have an enclosing class and are rejected
		// here.
		if( cls.getEnclosingClass() != null ){
			throw new Exception(secondErrorMessagePrefix + cls.getCanonicalName() + "类不是顶层类");
		}
		try{
			// getConstructor finds only public constructors, so a private or package-private
			// no-argument constructor fails this check.
			cls.getConstructor();
		}catch( Exception e ){
			throw new Exception(secondErrorMessagePrefix + cls.getCanonicalName() + "类" + "未定义有公开的、无参数的构造器");
		}

		thirdErrorMessagePrefix = null;
		// For a class a.B loaded from x.jar, the message below becomes “x.jar”文件内部的a.B类未定义有“public
		// void initialize()”实例方法.
		thirdErrorMessagePrefix = secondErrorMessagePrefix + cls.getCanonicalName() + "类" + "未定义有“public void ";
		errorMessage = null;
		errorMessage = thirdErrorMessagePrefix + "initialize" + "()”实例方法";

		try{
			// Without parameter types, this lookup matches only an initialize method that takes no
			// arguments.
			i = cls.getDeclaredMethod("initialize");
		}catch( Exception e ){
			throw new Exception(errorMessage);
		}
		int mod = i.getModifiers();
		if( ! Modifier.isPublic(mod) ){
			throw new Exception(errorMessage);
		}
		if( Modifier.isStatic(mod) ){
			throw new Exception(errorMessage);
		}
		if( i.getReturnType() != void.class ){
			throw new Exception(errorMessage);
		}

		thirdErrorMessagePrefix = null;
		thirdErrorMessagePrefix = secondErrorMessagePrefix + cls.getCanonicalName() + "类" + "未定义有“public void ";
		errorMessage = null;
		// The message prints the expected signature using the canonical names long and
		// java.lang.String, matching the types that checkMethod looks up.
		errorMessage = thirdErrorMessagePrefix + "output" + "(" + long.class.getCanonicalName() + " threadID, " + String.class.getCanonicalName() + " str" + ")”实例方法";

		o = this.checkMethod(cls,
							 "output",
							 errorMessage);

		thirdErrorMessagePrefix = null;
		thirdErrorMessagePrefix = secondErrorMessagePrefix + cls.getCanonicalName() + "类" + "未定义有“public void ";
		errorMessage = null;
		errorMessage = thirdErrorMessagePrefix + "outputRequest" + "(" + long.class.getCanonicalName() + " threadID, " + String.class.getCanonicalName() + " json" + ")”实例方法";

		or = this.checkMethod(cls,
							 "outputRequest",
							 errorMessage);

		thirdErrorMessagePrefix = null;
		thirdErrorMessagePrefix = secondErrorMessagePrefix + cls.getCanonicalName() + "类" + "未定义有“public void ";
		errorMessage = null;
		errorMessage = thirdErrorMessagePrefix + "outputResponse" + "(" + long.class.getCanonicalName() + " threadID, " + String.class.getCanonicalName() + " json" + ")”实例方法";

		ore = checkMethod(cls,
						   "outputResponse",
						   errorMessage);

		thirdErrorMessagePrefix = null;
		thirdErrorMessagePrefix = secondErrorMessagePrefix + cls.getCanonicalName() + "类" + "未定义有“public void ";
		errorMessage = null;
		errorMessage = thirdErrorMessagePrefix + "outputRequestDynamicTableState" + "(" + long.class.getCanonicalName() + " threadID, " + String.class.getCanonicalName() + " json" + ")”实例方法";

		oreqds = this.checkMethod(cls,
							   "outputRequestDynamicTableState",
							   errorMessage);

		thirdErrorMessagePrefix = null;
		thirdErrorMessagePrefix = secondErrorMessagePrefix + cls.getCanonicalName() + "类" + "未定义有“public void ";
		errorMessage = null;
		errorMessage = thirdErrorMessagePrefix + "outputResponseDynamicTableState" + "(" + long.class.getCanonicalName() + " threadID, " + String.class.getCanonicalName() + " json" + ")”实例方法";

		oresds = this.checkMethod(cls,
							   "outputResponseDynamicTableState",
							   errorMessage);

		thirdErrorMessagePrefix = null;
		thirdErrorMessagePrefix = secondErrorMessagePrefix + cls.getCanonicalName() + "类" + "未定义有“public void ";
		errorMessage = null;
		errorMessage = thirdErrorMessagePrefix + "outputReceivedFrame" + "(" + long.class.getCanonicalName() + " threadID, " + String.class.getCanonicalName() + " json" + ")”实例方法";

		orf = this.checkMethod(cls,
							    "outputReceivedFrame",
							    errorMessage);

		thirdErrorMessagePrefix = null;
		thirdErrorMessagePrefix = secondErrorMessagePrefix + cls.getCanonicalName() + "类" + "未定义有“public void ";
		errorMessage = null;
		errorMessage = thirdErrorMessagePrefix + "outputSendingFrame" + "(" + long.class.getCanonicalName() + " threadID, " + String.class.getCanonicalName() + " json" + ")”实例方法";

		osf = this.checkMethod(cls,
							    "outputSendingFrame",
							    errorMessage);

		thirdErrorMessagePrefix = null;
		thirdErrorMessagePrefix = secondErrorMessagePrefix + cls.getCanonicalName() + "类" + "未定义有“public void ";
		errorMessage = null;
		errorMessage = thirdErrorMessagePrefix + "finish" + "()”实例方法";

		try{
			f = cls.getDeclaredMethod("finish");
		}catch( Exception e ){
			throw new Exception(errorMessage);
		}
		mod = f.getModifiers();
		if( ! Modifier.isPublic(mod) ){
			throw new Exception(errorMessage);
		}
		if( Modifier.isStatic(mod) ){
			throw new Exception(errorMessage);
		}
		if( f.getReturnType() != void.class ){
			throw new Exception(errorMessage);
		}

		// Class.newInstance runs the public no-argument constructor that was checked above, and
		// any exception that constructor throws propagates out of this constructor.
		this.outputer = cls.newInstance();
		this.initialize = i;
		this.output = o;
		this.outputRequest = or;
		this.outputResponse = ore;
		this.outputRequestDynamicTableState = oreqds;
		this.outputResponseDynamicTableState = oresds;
		this.outputReceivedFrame = orf;
		this.outputSendingFrame = osf;
		this.finish = f;
		this.classContext = classContext;
	}

//数据成员

	final private ClassContext classContext;
	/**
	 * This is the single instance created from the loaded class; it is the target of every
	 * reflective call below.
	 */
	final private Object outputer;
	/**
	 * These Method fields are resolved once in the constructor and are reused for every call.
	 */
	final private Method initialize;
	final private Method output;
	final private Method outputRequest;
	final private Method outputResponse;
	final private Method outputRequestDynamicTableState;
	final private Method outputResponseDynamicTableState;
	final private Method outputReceivedFrame;
	final private Method outputSendingFrame;
	final private Method finish;

//类上下文

	public synchronized ClassContext getClassContext(){
		return this.classContext;
	}

//initialize

	public synchronized void initialize() throws Throwable
	{
		// Because each method is synchronized on this wrapper, initialize cannot overlap with any
		// output call or with finish made through the same wrapper.
		this.initialize.invoke(this.outputer);
	}

//output

	public synchronized void output(final long threadID, final String str) throws Throwable
	{
		// threadID is boxed to a Long to fit invoke's Object arguments; anything the target method
		// throws arrives wrapped in InvocationTargetException.
		this.output.invoke(this.outputer,
						   new Long(threadID),
						   str);
	}

	/**
	 * The same pattern continues: each outputX method forwards threadID and its string unchanged
	 * to the method of the same name on the instance.
	 */
	public synchronized void outputRequest(final long threadID, final String json) throws Throwable
	{
		this.outputRequest.invoke(this.outputer,
			  				      new Long(threadID),
			  				      json);
	}

	public synchronized void outputResponse(final long threadID, final String json) throws Throwable
	{
		this.outputResponse.invoke(this.outputer,
			   				       new Long(threadID),
			   				       json);
	}

	public synchronized void outputRequestDynamicTableState(final long threadID, final String json) throws Throwable
	{
		this.outputRequestDynamicTableState.invoke(this.outputer,
							   					   new Long(threadID),
							   					   json);
	}

	public synchronized void outputResponseDynamicTableState(final long threadID, final String json) throws Throwable
	{
		this.outputResponseDynamicTableState.invoke(this.outputer,
							   					    new Long(threadID),
							   					    json);
	}

	public synchronized void outputReceivedFrame(final long threadID, final String json) throws Throwable
	{
		this.outputReceivedFrame.invoke(this.outputer,
							   			new Long(threadID),
							   			json);
	}

	public synchronized void outputSendingFrame(final long threadID, final String json) throws Throwable
	{
		this.outputSendingFrame.invoke(this.outputer,
							   		   new Long(threadID),
							   		   json);
	}

//finish

	public synchronized void finish() throws Throwable
	{
		// Calls the instance's no-argument finish method under the same lock as the other calls.
		this.finish.invoke(this.outputer);
	}

}
