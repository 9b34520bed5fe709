package qhs;

import java.io.File;
import java.io.FileInputStream;

import app.core.Callback;
import app.core.ConfigInfo;
import app.core.ServerLifecycle;
import qhs.codec.AcceptThread;
import qhs.codec.DelegatingListener;
import qhs.codec.MessageDialog;
import qhs.codec.FileLogger;
import qhs.codec.JarClassLoader;
import qhs.codec.ArgumentParser;
import qhs.codec.ShutdownConfigLoader;
import qhs.codec.ThreadSignaler;
import qhs.codec.ThreadStateFactory;
import qhs.config.Config;
import qhs.config.Modules;
import qhs.config.Objects;
import qhs.config.interfaces.Base;
import qhs.core.LineWriter;
import qhs.impl.AcceptListenerImpl;
import qhs.impl.ClassContextImpl;
import qhs.impl.CloseListenerImpl;
import qhs.impl.DebugOutputerContextImpl;
import qhs.impl.ObjectPoolImpl;
import qhs.impl.ErrorResponseCreaterContextImpl;
import qhs.impl.ServiceModuleContextImpl;
import qhs.impl.ServiceModulePoolImpl;
import qhs.impl.URLRewriterContextImpl;
import qhs.interfaces.AcceptListener;
import qhs.interfaces.ObjectPool;
import qhs.interfaces.ServiceModulePool;
import qhs.interfaces.ThreadState;
import qhs.sys.ServerSocketListener;
import qhs.sys.ServerStatusImpl;
import qhs.sys.WorkerThread;
import qhs.utils.Tool;

/**
 * qhs的启动类：解析启动参数，加载配置文件与服务模块，开始监听，运行直到收到终止密码。
 */
public class Main {

	// 输出记录（--NoPrint时不输出）。
	private static void log(LineWriter writer, String line) {
		// writer is null when --NoPrint is given, so every log line goes through this check.
		if (writer != null) {
			writer.writeLine(line);
		}
	}

	// 相对路径相对于服务器所在目录。
	private static String path(String serverRoot, String path) {
		// serverRoot always ends with a separator, so a relative "lib/a.jar" becomes serverRoot +
		// "lib/a.jar".
		return new File(path).isAbsolute() ? path : serverRoot + path;
	}

	// 用独立的类装载器从jar文件装载类。
	private static ClassContextImpl loadClass(String jarFile, String className) throws Exception {
		// Every call builds a new loader whose parent is Main's loader, even when the jar file is
		// the same.
		JarClassLoader loader;
		try (FileInputStream in = new FileInputStream(jarFile)) {
			loader = new JarClassLoader(Main.class.getClassLoader(), in, null);
		} catch (Throwable e) {
			// The original cause is dropped. Only the file name reaches the message.
			throw new Exception("不能读取“" + jarFile + "”文件。");
		}
		try {
			return new ClassContextImpl(jarFile, loader.loadClass(className));
		} catch (Throwable e) {
			throw new Exception("不能从“" + jarFile + "”文件装载" + className + "类。");
		}
	}

	// 读取配置文件；没有该文件时返回null。
	private static byte[] loadConfigFile(String fileName) throws Exception {
		// A missing file is not an error and returns null. A file that exists but cannot be read
		// throws.
		if (!new File(fileName).exists()) {
			return null;
		}
		byte[] data = Tool.loadFile(fileName);
		if (data == null) {
			throw new Exception("不能读取" + fileName + "配置文件。");
		}
		return data;
	}

	// 加载Objects.xml说明的对象的类（没有该文件时没有对象），这些类在类路径中。
	private static Objects loadObjects(String fileName) throws Throwable {
		byte[] data = loadConfigFile(fileName);
		// When the file is absent this is an empty Objects, and checkFiles and tryToLoadClasses
		// still run.
		Objects objects = data == null ? new Objects() : new Objects(data);
		objects.checkFiles();
		objects.tryToLoadClasses();
		return objects;
	}

	// 加载Modules.xml说明的服务模块（没有该文件时不加载）。
	private static void loadModules(String serverRoot, String fileName, ServiceModulePool pool) throws Throwable {
		byte[] data = loadConfigFile(fileName);
		if (data == null) {
			return;
		}
		for (Objects.ClassInfo info : new Modules(data).getClassInfos()) {
			for (String className : info.getClassNames()) {
				// Each class name gets its own loader through loadClass, and its jar path is
				// resolved against serverRoot.
				pool.load(new ServiceModuleContextImpl(loadClass(path(serverRoot, info.getJarFile()), className)));
			}
		}
	}

	// 调用各服务模块的clear()方法并清理服务模块池。
	private static void clearModules(ServiceModulePool pool) {
		for (String id : pool.getIDs()) {
			char[] chars = id.toCharArray();
			try {
				// If one module's clear() throws, it is ignored so the remaining modules are still
				// cleared before pool.clear().
				pool.find(chars, 0, chars.length).getContext().clear();
			} catch (Throwable ignore) {
			}
		}
		pool.clear();
	}

	public static void main(String[] args) throws Exception {
		MessageDialog dialog = new MessageDialog();
		ArgumentParser parser = new ArgumentParser();
		ConfigInfo info = parser.parse(dialog, args);
		// The parser has already shown the help text, whether --Help was given or there were no
		// arguments.
		if (info.isHelpRequested()) {
			System.exit(0);
		}
		// 未设置--Config时（执行位置2040）使用服务器所在目录下的config目录。
		boolean noConfigFlag = parser.getCodeLocation() == 2040;
		// The parser has already reported these failures: a missing or invalid root, or a --Config
		// value that was given but rejected.
		if (info.getRootPath() == null || (info.getConfigDir() == null && !noConfigFlag)) {
			System.exit(1);
		}
		String serverRoot = info.getRootPath();
		// serverRoot ends with a separator, so this gives serverRoot + "config" + separator.
		String configDir = noConfigFlag ? serverRoot + "config" + File.separator : info.getConfigDir();
		Config config = new Config(serverRoot);
		try {
			byte[] data = Tool.loadFile(configDir + "Config.xml");
			if (data == null) {
				throw new Exception("不能读取配置文件。");
			}
			config.parse(data);
			config.checkConfig();
			config.checkFiles();
		} catch (Exception e) {
			dialog.showError(configDir + "Config.xml配置文件错误：" + e.getMessage());
			System.exit(1);
		}
		// The log file path comes from Config.xml, so no logging is possible before this line.
		LineWriter writer = info.isNoPrint() ? null : new FileLogger(config.getLogFile());
		log(writer, "qhs开始启动，配置文件所在的目录：" + configDir);
		// A null result means Shutdown.xml could not be set up, and startup stops.
		ServerLifecycle[] guards = new ShutdownConfigLoader().load(configDir + "Shutdown.xml", writer);
		if (guards == null) {
			dialog.showError("不能开启Shutdown功能（" + configDir + "Shutdown.xml），qhs终止启动。");
			System.exit(1);
		}
		ServerStatusImpl status = new ServerStatusImpl();
		// Every guard gets the same status object that the workers and the main loop use.
		for (ServerLifecycle guard : guards) {
			guard.setStatus(status);
		}

		ServiceModulePool modules = new ServiceModulePoolImpl();
		DelegatingListener debugOutputer = new DelegatingListener();
		qhs.impl.outer.ErrorResponseCreater errorResponseCreater = new qhs.impl.outer.ErrorResponseCreater();
		qhs.impl.outer.URLRewriter urlRewriter = new qhs.impl.outer.URLRewriter();
		Base.ServerSocket[] sockets = config.getServerSockets();
		// The single-thread model forces exactly one worker.
		int workerCount = config.getSingleThreadModel() ? 1 : config.getThreadCount();
		// There is one state per worker and one per listening socket. Indexes below workerCount
		// belong to workers, and the rest belong to accept threads.
		ThreadState[] states = new ThreadStateFactory().getThreadStates(workerCount + sockets.length);
		WorkerThread[] workers = new WorkerThread[workerCount];
		ServerSocketListener[] listeners = new ServerSocketListener[sockets.length];
		// 全局对象池与各工作线程的线程特定对象池。
		ObjectPool[] objectPools = new ObjectPool[workerCount + 1];
		try {
			Objects objects = loadObjects(configDir + "Objects.xml");
			objectPools[0] = new ObjectPoolImpl(objects.getGlobalObjectClasses());
			Objects.ThreadSpecificObjectClass[] threadObjectClasses = objects.getThreadSpecificObjectClasses();
			Objects.ConnectionSpecificObjectClass[] connectionObjectClasses = objects.getConnectionSpecificObjectClasses();
			loadModules(serverRoot, configDir + "Modules.xml", modules);
			if (config.getURLRewriter() != null) {
				urlRewriter.set(new URLRewriterContextImpl(
						loadClass(config.getURLRewriter().jarFile(), config.getURLRewriter().className())));
			}
			if (config.getErrorResponseCreater() != null) {
				errorResponseCreater.set(new ErrorResponseCreaterContextImpl(
						loadClass(config.getErrorResponseCreater().jarFile(), config.getErrorResponseCreater().className())));
			}
			if (config.getDebugOutputer() != null) {
				debugOutputer.set(new DebugOutputerContextImpl(
						loadClass(config.getDebugOutputer().jarFile(), config.getDebugOutputer().className())));
			}
			for (int i = 0; i < workerCount; i++) {
				workers[i] = new WorkerThread(status, states[i], modules, config.getDocumentRoot(), urlRewriter,
						errorResponseCreater, debugOutputer, writer);
				// Worker i uses pool i + 1, and pool 0 is the global pool.
				objectPools[i + 1] = new ObjectPoolImpl(threadObjectClasses);
			}
			AcceptListener acceptListener = new qhs.sys.outer.AcceptListener(new AcceptListenerImpl(
					new qhs.sys.outer.CloseListener(new CloseListenerImpl(debugOutputer))));
			for (int i = 0; i < sockets.length; i++) {
				listeners[i] = new ServerSocketListener(config, sockets[i], workers, acceptListener, writer, connectionObjectClasses);
				// The socket starts listening here, but no thread serves it until every listener
				// has started.
				listeners[i].onStart();
				log(writer, "开始监听" + sockets[i].address() + ":" + sockets[i].port() + "。");
			}
		} catch (Throwable e) {
			log(writer, "错误：" + e.getMessage());
			dialog.showError(e.getMessage() + "\r\nqhs终止启动。");
			System.exit(1);
		}
		// The number of states equals workerCount + sockets.length, so listeners[i - workerCount]
		// always exists in the else branch.
		for (int i = 0; i < states.length; i++) {
			status.addCallback(new ThreadSignaler(states[i]));
			if (i < workerCount) {
				workers[i].start();
			} else {
				new AcceptThread(status, listeners[i - workerCount], states[i]).start();
			}
		}
		// Callbacks run only after every thread has started.
		for (Callback callback : status.getCallbacks()) {
			callback.invoke();
		}
		log(writer, "qhs已启动。");
		// Shutdown requests are polled every 100 ms.
		while (!status.isServerExiting()) {
			for (ServerLifecycle guard : guards) {
				guard.pollShutdownRequest();
			}
			Thread.sleep(100);
		}
		for (ServerLifecycle guard : guards) {
			guard.stopServer();
		}
		// 依次关闭监听端口、等待各线程（向各连接发送GOAWAY）结束、清理服务模块。
		for (ServerSocketListener listener : listeners) {
			listener.onStop();
		}
		for (ThreadState state : states) {
			// The wait is at most 100 × 50 ms = 5 s per thread. After that, shutdown continues
			// even if the thread is still running.
			for (int i = 0; i < 100 && !state.isTerminated(); i++) {
				Thread.sleep(50);
			}
		}
		clearModules(modules);
		// 调用各对象的clear()方法并清空对象池。
		for (ObjectPool pool : objectPools) {
			// Every slot is filled here, because any setup failure exited earlier.
			pool.invokeClearMethodOnBufferedObjects();
			pool.clear();
		}
		for (ServerSocketListener listener : listeners) {
			listener.clearObjects();
		}
		// The debug outputer is detached only after the modules, pools and listener objects have
		// been cleared.
		debugOutputer.set(null);
		log(writer, "qhs已终止运行。");
		System.exit(0);
	}

}
