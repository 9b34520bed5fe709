/*
 * Wraps a class loaded through a ClassContext. The constructor uses reflection to require a
 * top-level class with a public no-argument constructor and the public, non-static methods
 * rewrite(ThreadContext, URIParser) returning RewriteResult and update(String) returning String.
 * Only when every check passes does it create a single instance. The rewrite and update calls then
 * run the stored Method objects on that instance, synchronized so that two threads never call into
 * it through this wrapper at once. Each failed check throws an Exception whose message names the
 * jar path and the class.
 */
package qhs.impl;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import qhs.interfaces.ClassContext;
import qhs.interfaces.ThreadContext;
import qhs.interfaces.URIParser;
import qhs.interfaces.URLRewriterContext;
import qhs.sys.RewriteResult;

// URLRewriterContext实现类
public class URLRewriterContextImpl implements URLRewriterContext {
	private final ClassContext classContext;
	private final Object rewriter; // 加载类的实例
	private final Method rewrite; // public RewriteResult rewrite(qhs.interfaces.ThreadContext, qhs.interfaces.URIParser)
	private final Method update; // public String update(String str)

	/**
	 * 检查classContext已加载的类是否定义有所需的构造器和实例方法，并创建其实例
	 */
	public URLRewriterContextImpl(final ClassContext classContext) throws Throwable {
		// Prefix shared by every error message below.
		final String parentHeader = "“" + classContext.getJarFilePath() + "”文件内部的";

		Class<?> loadedClass = classContext.getLoadedClass();

		// 确保是顶层类
		if (loadedClass.getEnclosingClass() != null) {
			throw new Exception(parentHeader + loadedClass.getCanonicalName() + "类" + "不是顶层类");
		}

		// 确保定义有公开的、无参数的构造器
		try {
			// getConstructor finds only public constructors, so a class whose no-argument
			// constructor is not public also fails here.
			loadedClass.getConstructor();
			// 注意！这里是loadedClass.getConstructor()哦！并非loadedClass.getDeclaredConstructor()
		} catch (final Exception e) {
			throw new Exception(parentHeader + loadedClass.getCanonicalName() + "类" + "未定义有公开的、无参数的构造器");
		}

		final String failedRewrite = parentHeader + loadedClass.getCanonicalName() + "类" + "未定义有" + "“public " + RewriteResult.class.getName() + " " + "rewrite" + "(" + ThreadContext.class.getCanonicalName() + " tc" + ", " + URIParser.class.getCanonicalName() + " uriParser" + ")" + "”" + "实例方法";
		Method rewrite = null;
		try {
			// 检查优先级：方法存在 > 方法访问限制 > 方法签名是否正确
			rewrite = loadedClass.getDeclaredMethod("rewrite", new Class<?>[] { ThreadContext.class, URIParser.class });
		} catch (Exception e) {
			throw new Exception(failedRewrite);
		}
		int rewriteModifiers = rewrite.getModifiers();
		if (!Modifier.isPublic(rewriteModifiers)) {
			throw new Exception(failedRewrite);
		} else if (Modifier.isStatic(rewriteModifiers)) {
			throw new Exception(failedRewrite);
		}
		// The comparison requires exactly RewriteResult, so a method declared to return a subclass
		// is rejected.
		if (rewrite.getReturnType() != RewriteResult.class) {
			throw new Exception(failedRewrite);
		}

		final String failedUpdate = parentHeader + loadedClass.getCanonicalName() + "类" + "未定义有" + "“public " + String.class.getCanonicalName() + " " + "update" + "(" + String.class.getCanonicalName() + " str" + ")" + "”" + "实例方法";
		Method update = null;
		try {
			update = loadedClass.getDeclaredMethod("update", String.class);
		} catch (Exception e) {
			throw new Exception(failedUpdate);
		}
		int updateModifiers = update.getModifiers();
		if (!Modifier.isPublic(updateModifiers)) {
			throw new Exception(failedUpdate);
		} else if (Modifier.isStatic(updateModifiers)) {
			throw new Exception(failedUpdate);
		}
		if (update.getReturnType() != String.class) {
			throw new Exception(failedUpdate);
		}

		// Runs only after all checks pass; an exception thrown by the loaded class's constructor
		// reaches the caller.
		this.rewriter = loadedClass.newInstance();
		this.rewrite = rewrite;
		this.update = update;
		this.classContext = classContext;
	}

	// 同步调用加载类实例的rewrite方法
	@Override
	public synchronized RewriteResult rewrite(ThreadContext tc, URIParser uriParser) throws Throwable {
		// Method.invoke wraps an exception thrown inside the loaded rewrite method in an
		// InvocationTargetException.
		return (RewriteResult) rewrite.invoke(rewriter, tc, uriParser);
	}

	// 同步调用加载类实例的update方法
	@Override
	public synchronized String update(String str) throws Throwable {
		return (String) update.invoke(rewriter, str);
	}

	@Override
	public synchronized ClassContext getClassContext() {
		return classContext;
	}

}
