/*
 * Wraps one class loaded from a JAR as a service module: the constructor checks its shape by
 * reflection, reads its ID, creates one instance and keeps the Method handles. The class must be
 * top level and must have a public static String getServiceModuleID(), a public no-argument
 * constructor, and public instance methods invoke(ThreadContext), push(ThreadContext), String
 * update(String) and clear(). The WebSocket group is optional: if invokeWS(ThreadContext) is
 * declared, upgradingToWebSocketWS(ThreadContext) becomes required and getSubprotocolWS() is
 * checked when present. Every public method is synchronized on this context, so calls into the
 * single module instance run one at a time, and each one rethrows the module's own exception.
 */
package qhs.impl;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import qhs.interfaces.ClassContext;
import qhs.interfaces.ServiceModuleContext;
import qhs.interfaces.ThreadContext;
import qhs.utils.Tool;

/**
 * 服务模块API类型上下文类
 */
public class ServiceModuleContextImpl implements ServiceModuleContext {
    /*
    服务模块ID。
    */
    private final String id;

    /*
    服务模块API类型类上下文对象。
     */
    private final ClassContext classContext;

    /*
    实现服务模块API的类的实例对象。
     */
    private final Object serviceModule;

    private static void _ReadMe() {}

    /**
     * 构造函数。如果抛出异常，则表示在处理异常的类中找不到服务模块的API类型，或者服务模块的API类型的定义不符合要求。
     * @param classContext 服务模块API类型的上下文类。
     * @throws Throwable 构造过程出现异常。
     */
    public ServiceModuleContextImpl(ClassContext classContext) throws Throwable {
        // The prefix names the JAR path and is reused by the first two messages; later messages
        // are rebuilt in full because msg is overwritten at each check.
        String msg = "“" + classContext.getJarFilePath() + "”文件内部的";
        Class<?> cs = classContext.getLoadedClass();
        // getEnclosingClass is non-null for member, local and anonymous classes, so only a
        // top-level class passes.
        if (cs.getEnclosingClass() != null)
            throw new Exception(msg + cs.getCanonicalName() + "类不是顶层类。");

        /* 调用服务模块API类的static String getServiceModuleID()方法。*/
        Method method = null;
        msg = msg + cs.getCanonicalName() + "类" + "未定义有“public static "+ String.class.getCanonicalName() + " " + "getServiceModuleID" + "()”类方法。";
        try{
            // getDeclaredMethod sees only methods declared in cs itself, so a getServiceModuleID
            // inherited from a superclass does not count; the lookup failure is replaced by a
            // message naming the required signature.
            method = cs.getDeclaredMethod("getServiceModuleID");
        }
        catch (Exception ex){
            throw new Exception(msg);
        }

        // Any one failed modifier or return-type check throws the same message, which names the
        // full expected signature rather than the exact defect.
        int modifiers = method.getModifiers();
        if (!Modifier.isPublic(modifiers)) throw new Exception(msg);
        if (!Modifier.isStatic(modifiers)) throw new Exception(msg);
        if (method.getReturnType() != String.class) throw new Exception(msg);

        // The null receiver is allowed because the method was just shown to be static; an
        // exception thrown inside getServiceModuleID leaves here still wrapped in
        // InvocationTargetException.
        String serviceModuleID = (String) method.invoke(null);
        if (serviceModuleID == null) {
            msg = "“" + classContext.getJarFilePath() + "”文件内部的" + cs.getCanonicalName() + "类的" + "getServiceModuleID" + "()方法的返回值为null。";
            throw new Exception(msg);
        }

        // The ID is stored after Tool.removeWhitespaces, so later getID calls return this
        // processed value, not the raw return value.
        serviceModuleID = Tool.removeWhitespaces(serviceModuleID);

        // For example, if getServiceModuleID returns a string that comes out of
        // Tool.removeWhitespaces with length 0, construction stops here.
        if (serviceModuleID.length() == 0) {
            msg = "“" + classContext.getJarFilePath() + "”文件内部的" + cs.getCanonicalName() + "类的" + "getServiceModuleID" + "()方法返回的服务模块ID值为空白字符或者长度为0。";
            throw new Exception(msg);
        }

        /* 获取服务模块API类的字节码文件中的默认无参构造函数，这个构造函数并不一定在源文件中定义了。在编译过程中，如果类没有定义构造函数，则编译器将自动加入一个默认的无参构造函数。*/
        Constructor<?> constructor = null;
        // The no-argument constructor is checked now so that the newInstance call at the end
        // cannot fail for lack of one.
        msg = "“" + classContext.getJarFilePath() + "”文件内部的" + cs.getCanonicalName() + "类" + "未定义有一个公开的、没有参数的构造器。";
        try{
            constructor = cs.getDeclaredConstructor();
        }
        catch (Exception ex){
            throw new Exception(msg);
        }
        if (!Modifier.isPublic(constructor.getModifiers()))
            throw new Exception(msg);

        /* 检查服务模块API类的 public void invoke(ThreadContext tc)方法。 */
        msg = "“" + classContext.getJarFilePath() + "”文件内部的" + cs.getCanonicalName() + "类" + "未定义有“public void " + "invoke" + "(" + ThreadContext.class.getCanonicalName() + " tc)”实例方法。";

        Method invokeMethod = null;
        try{
            // invoke, push, update and clear are all looked up by exact parameter types, so an
            // overload with other parameters does not satisfy the check.
            invokeMethod = cs.getDeclaredMethod("invoke", ThreadContext.class);
        }
        catch (Exception ex){
            throw new Exception(msg);
        }

        modifiers = invokeMethod.getModifiers();
        if (!Modifier.isPublic(modifiers)) throw new Exception(msg);
        // These handles are later called on serviceModule, so a static method is rejected even
        // though reflection could still call it.
        if (Modifier.isStatic(modifiers)) throw new Exception(msg);
        if (invokeMethod.getReturnType() != void.class) throw new Exception(msg);

        /* 检查服务模块API类的 public void push(ThreadContext tc)方法。*/
        msg = "“" + classContext.getJarFilePath() + "”文件内部的" + cs.getCanonicalName() + "类" + "未定义有“public void " + "push" + "(" + ThreadContext.class.getCanonicalName() + " tc)”实例方法。";

        Method pushMethod = null;
        try{
            pushMethod = cs.getDeclaredMethod("push", ThreadContext.class);
        }
        catch (Exception ex){
            throw new Exception(msg);
        }

        modifiers = pushMethod.getModifiers();
        if (!Modifier.isPublic(modifiers)) throw new Exception(msg);
        if (Modifier.isStatic(modifiers)) throw new Exception(msg);
        if (pushMethod.getReturnType() != void.class) throw new Exception(msg);

        /* 检查服务模块API类的 public String update(String str)方法。 */
        msg = "“" + classContext.getJarFilePath() + "”文件内部的" + cs.getCanonicalName() + "类" + "未定义有“public " + String.class.getCanonicalName() + " " + "update" + "(" + String.class.getCanonicalName() + " str)”实例方法。";

        Method updateMethod = null;
        try{
            updateMethod = cs.getDeclaredMethod("update", String.class);
        }
        catch (Exception ex){
            throw new Exception(msg);
        }

        modifiers = updateMethod.getModifiers();
        if (!Modifier.isPublic(modifiers)) throw new Exception(msg);
        if (Modifier.isStatic(modifiers)) throw new Exception(msg);
        if (updateMethod.getReturnType() != String.class) throw new Exception(msg);

        /* 检查服务模块API类的 public void clear()方法。 */
        msg = "“" + classContext.getJarFilePath() + "”文件内部的" + cs.getCanonicalName() + "类" + "未定义有“public void " + "clear" + "()”实例方法。";

        Method clearMethod = null;
        try{
            clearMethod = cs.getDeclaredMethod("clear");
        }
        catch (Exception ex){
            throw new Exception(msg);
        }

        modifiers = clearMethod.getModifiers();
        if (!Modifier.isPublic(modifiers)) throw new Exception(msg);
        if (Modifier.isStatic(modifiers)) throw new Exception(msg);
        if (clearMethod.getReturnType() != void.class) throw new Exception(msg);

        /* 检查服务模块API类的 public void invokeWS(ThreadContext tc) 方法（可选）。 */
        msg = "“" + classContext.getJarFilePath() + "”文件内部的" + cs.getCanonicalName() + "类定义的" + "invokeWS" + "()方法";
        Method invokeWSMethod = null;
        try {
            // invokeWS is optional, so this is a scan by name rather than getDeclaredMethod, which
            // would throw when the method is absent; the first invokeWS met with any other
            // parameter list throws, even if a correct overload also exists.
            Method[] methods = cs.getDeclaredMethods();
            if (methods != null){
                for (Method m : methods) {
                    if ("invokeWS".equals(m.getName())) {
                        Class<?>[] paras = m.getParameterTypes();
                        if (paras.length == 1 && paras[0] == ThreadContext.class) {
                            invokeWSMethod = m;
                            break;
                        }
                        else {
                            throw new Exception(msg + "包含错误的参数。");
                        }
                    }
                }
            }
        }
        catch(Exception ex){
            // The catch rethrows the same exception unchanged, so the parameter message reaches
            // the caller as built.
            throw ex;
        }

        if (invokeWSMethod != null) {
            msg = "“" + classContext.getJarFilePath() + "”文件内部的" + cs.getCanonicalName() + "类" + "定义的" + "invokeWS" + "(" + ThreadContext.class.getCanonicalName() + " tc)方法";
            modifiers = invokeWSMethod.getModifiers();
            if (!Modifier.isPublic(modifiers)) throw new Exception(msg + "的访问可见性不属于public。");
            if (Modifier.isStatic(modifiers)) throw new Exception(msg + "不属于实例方法。");
            if (invokeWSMethod.getReturnType() != void.class)  throw new Exception(msg + "的返回值不属于void类型。");
        }

        /* 检查服务模块API类的 public static String getSubprotocolWS()方法（可选）。 */
        Method getSubprotocolWSMethod = null;
        // getSubprotocolWS is only looked for when invokeWS exists; without invokeWS the field
        // stays null even if the class declares it.
        if (invokeWSMethod != null) {
            try {
                Method[] methods = cs.getDeclaredMethods();
                if (methods != null){
                    for (Method m : methods) {
                        if ("getSubprotocolWS".equals(m.getName())) {
                            Class<?>[] paras = m.getParameterTypes();
                            // The first getSubprotocolWS with no parameters is taken, and an
                            // overload with parameters met before it aborts construction.
                            if (paras.length == 0) {
                                getSubprotocolWSMethod = m;
                                break;
                            }
                            else {
                                throw new Exception("“" + classContext.getJarFilePath() + "”文件内部的" + cs.getCanonicalName() + "类定义的" + "getSubprotocolWS" + "()方法包含错误的参数。");
                            }
                        }
                    }
                }
            }
            catch(Exception ex){
                throw ex;
            }
            if (getSubprotocolWSMethod != null){
                msg = "“" + classContext.getJarFilePath() + "”文件内部的" + cs.getCanonicalName() + "类定义的" + "getSubprotocolWS" + "()方法";
                modifiers = getSubprotocolWSMethod.getModifiers();
                if (!Modifier.isPublic(modifiers)) throw new Exception(msg + "的访问可见性不属于public。");
                // Unlike the WebSocket instance methods, getSubprotocolWS must be static, yet it
                // is later invoked with serviceModule as the receiver, which reflection ignores
                // for static methods.
                if (!Modifier.isStatic(modifiers)) throw new Exception(msg + "不属于类方法。");
                if (getSubprotocolWSMethod.getReturnType() != String.class)  throw new Exception(msg + "的返回值类型不属于" + String.class.getCanonicalName() + "。");
            }
        }

        /* 检查服务模块API类的 public void upgradingToWebSocketWS(ThreadContext tc)方法。*/
        Method upgradingToWebSocketWSMethod = null;
        // Declaring invokeWS makes upgradingToWebSocketWS mandatory, so a module with invokeWS but
        // without it is rejected here.
        if (invokeWSMethod != null){
            msg = "“" + classContext.getJarFilePath() + "”文件内部的" + cs.getCanonicalName() + "类" + "未定义有“public void " + "upgradingToWebSocketWS" + "(" + ThreadContext.class.getCanonicalName() + " tc)”实例方法。";

            try{
                upgradingToWebSocketWSMethod = cs.getDeclaredMethod("upgradingToWebSocketWS", ThreadContext.class);
            }
            catch (Exception ex){
                throw new Exception(msg);
            }

            modifiers = upgradingToWebSocketWSMethod.getModifiers();
            if (!Modifier.isPublic(modifiers)) throw new Exception(msg);
            if (Modifier.isStatic(modifiers)) throw new Exception(msg);
            if (upgradingToWebSocketWSMethod.getReturnType() != void.class) throw new Exception(msg);
        }

        // Fields are assigned only after every check has passed, so a rejected class is never
        // instantiated.
        this.classContext = classContext;
        this.id = serviceModuleID;
        // Class.newInstance runs the public no-argument constructor verified above; any exception
        // from that constructor propagates out of this constructor.
        this.serviceModule = cs.newInstance();
        this.invokeMethod = invokeMethod;
        this.pushMethod = pushMethod;
        this.invokeWSMethod = invokeWSMethod;
        this.getSubprotocolWSMethod = getSubprotocolWSMethod;
        this.upgradingToWebSocketWSMethod =  upgradingToWebSocketWSMethod;
        this.updateMethod = updateMethod;
        this.clearMethod = clearMethod;
    }

    /*
    处理服务请求标致方法
     */
    private final Method invokeMethod;

    /*
    服务模块推送信息方法对象。
     */
    private final Method pushMethod;

    /*
    服务模块增加WebSocket功能标致方法。
     */
    private final Method invokeWSMethod;

    /*
    服务模块定义子协议方法。
     */
    private final Method getSubprotocolWSMethod;

    /*
    服务模块升级到WebSocket协议方法
     */
    private final Method upgradingToWebSocketWSMethod;

    /*
    服务模块更新资源信息方法。
     */
    private final Method updateMethod;

    /*
    服务模块清除资源方法。
     */
    private final Method clearMethod;

    /**
     * The ClassContext is the one passed to the constructor and is never replaced.
     */
    @Override
    public synchronized ClassContext getClassContext() {
        return classContext;
    }

    @Override
    public synchronized String getID() {
        return id;
    }

    @Override
    public synchronized void invoke(ThreadContext tc) throws Throwable {
        try {
            // Because the method is synchronized, an invoke still running blocks push, update,
            // clear and every other call on this context.
            invokeMethod.invoke(serviceModule, tc);
        }
        catch (InvocationTargetException ex){
            // Unwrapping InvocationTargetException hands callers the exception the module threw;
            // other reflection failures such as IllegalAccessException propagate as they are.
            throw ex.getTargetException();
        }
    }

    @Override
    public synchronized void push(ThreadContext tc) throws Throwable {
        try {
            pushMethod.invoke(serviceModule, tc);
        }
        catch (InvocationTargetException ex){
            throw ex.getTargetException();
        }
    }

    @Override
    public synchronized String update(String str) throws Throwable {
        try {
            // The result is cast to String, which the return-type check in the constructor
            // guarantees; a null result is passed through to the caller.
            return (String) updateMethod.invoke(serviceModule, str);
        }
        catch (InvocationTargetException ex){
            throw ex.getTargetException();
        }
    }

    @Override
    public synchronized void clear() throws Throwable {
        try {
            // clear takes no argument, so only the receiver is passed.
            clearMethod.invoke(serviceModule);
        }
        catch (InvocationTargetException ex){
            throw ex.getTargetException();
        }
    }

    @Override
    public synchronized String getSubprotocolWS() throws Throwable {
        // The handle is null when invokeWS is absent or no getSubprotocolWS was found, and in both
        // cases null is returned instead of a subprotocol.
        if (getSubprotocolWSMethod != null) {
            try {
                return (String) getSubprotocolWSMethod.invoke(serviceModule);
            }
            catch (InvocationTargetException ex){
                throw ex.getTargetException();
            }
        }

        return null;
    }

    @Override
    public synchronized void upgradingToWebSocketWS(ThreadContext tc) throws Throwable {
        // The handle is non-null exactly when invokeWS exists, so for modules without WebSocket
        // support this call does nothing.
        if (upgradingToWebSocketWSMethod != null) {
            try {
                upgradingToWebSocketWSMethod.invoke(serviceModule, tc);
            }
            catch (InvocationTargetException ex) {
                throw ex.getTargetException();
            }
        }
    }

    @Override
    public synchronized void invokeWS(ThreadContext tc) throws Throwable {
        // A missing invokeWS makes this a silent no-op; callers can call existWS first to tell the
        // two cases apart.
        if (invokeWSMethod != null) {
            try {
                invokeWSMethod.invoke(serviceModule, tc);
            }
            catch (InvocationTargetException ex) {
                throw ex.getTargetException();
            }
        }
    }

    @Override
    public synchronized boolean existWS() {
        // WebSocket support is defined only by invokeWS having been found at construction time.
        return invokeWSMethod != null;
    }
}
