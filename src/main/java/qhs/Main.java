package qhs;

import java.io.File;

import app.core.ConfigInfo;
import app.core.ServerLifecycle;
import qhs.codec.DialogHeaderWriter;
import qhs.codec.FileLogger;
import qhs.codec.ServerLauncher;
import qhs.codec.ShutdownConfigLoader;
import qhs.config.Config;
import qhs.core.LineWriter;
import qhs.interfaces.ServerStatus;
import qhs.sys.ServerStatusImpl;
import qhs.utils.Tool;

/**
 * qhs的启动类：解析启动参数，加载配置文件，开始运行直到收到终止密码。
 */
public class Main {

	// 输出记录（--NoPrint时不输出）。
	private static void log(LineWriter writer, String line) {
		if (writer != null) {
			writer.writeLine(line);
		}
	}

	public static void main(String[] args) throws Exception {
		DialogHeaderWriter dialog = new DialogHeaderWriter();
		ServerLauncher launcher = new ServerLauncher();
		ConfigInfo info = launcher.buildResponse(dialog, args);
		if (info.isHelpRequested()) {
			System.exit(0);
		}
		// 未设置--Config时（执行位置2040）使用服务器所在目录下的config目录。
		boolean noConfigFlag = launcher.getCodeLocation() == 2040;
		if (info.getRootPath() == null || (info.getLogPath() == null && !noConfigFlag)) {
			System.exit(1);
		}
		String configDir = noConfigFlag ? info.getRootPath() + "config" + File.separator : info.getLogPath();
		Config config = new Config(info.getRootPath());
		try {
			byte[] data = Tool.loadFile(configDir + "Config.xml");
			if (data == null) {
				throw new Exception("不能读取配置文件。");
			}
			config.parse(data);
			config.checkConfig();
			config.checkFiles();
		} catch (Exception e) {
			dialog.removeHeader(configDir + "Config.xml配置文件错误：" + e.getMessage());
			System.exit(1);
		}
		LineWriter writer = info.isCacheEnabled() ? null : new FileLogger(config.getLogFile());
		log(writer, "qhs开始启动，配置文件所在的目录：" + configDir);
		ServerLifecycle[] guards = new ShutdownConfigLoader().findClassEntries(configDir + "Shutdown.xml", writer);
		if (guards == null) {
			dialog.removeHeader("不能开启Shutdown功能（" + configDir + "Shutdown.xml），qhs终止启动。");
			System.exit(1);
		}
		ServerStatus status = new ServerStatusImpl();
		for (ServerLifecycle guard : guards) {
			guard.setStatus(status);
		}
		log(writer, "qhs已启动。");
		while (!status.isServerExiting()) {
			for (ServerLifecycle guard : guards) {
				guard.isRunning();
			}
			Thread.sleep(100);
		}
		for (ServerLifecycle guard : guards) {
			guard.stopServer();
		}
		log(writer, "qhs已终止运行。");
		System.exit(0);
	}

}
