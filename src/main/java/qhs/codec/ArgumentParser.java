/*
 * Turns startup arguments into a ConfigInfo. parse first checks for a help request, meaning no
 * arguments or --Help, and if so returns a result with no paths. Otherwise it resolves the server
 * root and config directories from their flag=value arguments and looks for --NoPrint. Directory
 * problems are reported through the MessageWriter, return null and store a numeric code in
 * codeLocation. Each resolve call resets that code first, so after parse it reflects only the
 * config-directory lookup.
 */
package qhs.codec;

import java.io.File;

import app.core.ConfigInfo;
import app.core.MessageWriter;
import app.core.CommandLineParser;

// 解析程序启动参数
public class ArgumentParser implements CommandLineParser {
	// 缩进
	private static final String INDENT="   ";
	// 帮助标记
	public static final String HELP_FLAG="--Help";
	// 服务器所在目录标记
	public static final String SERVER_ROOT_FLAG="--ServerRoot";
	// 配置目录标记
	public static final String CONFIG_FLAG="--Config";
	// 不输出记录标记
	public static final String NO_PRINT_FLAG="--NoPrint";
	
	// 执行位置
	private int codeLocation;
	
	// 解析结果类
	private static class ParseResult implements ConfigInfo {
		// 是否请求帮助
		private final boolean helpRequested;
		// 软件所在目录
		private final String rootPath;
		// 配置目录所在
		private final String configDir;
		// 不输出记录
		private final boolean noPrint;
		
		// 构造器
		public ParseResult(boolean helpRequested,String rootPath,String configDir,boolean noPrint) {
			this.helpRequested=helpRequested;
			this.rootPath=rootPath;
			this.configDir=configDir;
			this.noPrint=noPrint;
		}

		@Override
		public boolean isHelpRequested() {
			return this.helpRequested;
		}

		@Override
		public String getRootPath() {
			return rootPath;
		}

		@Override
		public String getConfigDir() {
			return configDir;
		}

		@Override
		public boolean isNoPrint() {
			return this.noPrint;
		}
	}

	/**
	 * 重置执行位置
	 */
	private void resetCodeLocation() {
		this.codeLocation=0;
	}
	
	/**
	 * 得到执行位置
	 */
	public int getCodeLocation() {
		return this.codeLocation;
	}
	
	/**
	 * 如果需要打印帮助就打印并返回true
	 */
	public boolean printHelpIfRequested(MessageWriter messageWriter,String[] args) {
		// An empty argument array counts as a help request, so the usage text is shown and parse
		// returns a result with null paths.
		if(args.length==0) {
			messageWriter.showMessage("程序运行参数：\r\n"
					+ INDENT+SERVER_ROOT_FLAG+"="+"qhs的安装目录\r\n"
					+ INDENT+CONFIG_FLAG+"="+"配置文件所在的目录\r\n"
					+ INDENT+NO_PRINT_FLAG+"\r\n"
					+ INDENT+HELP_FLAG,"提示");
			return true;
		}
		
		// Only an exact match of --Help counts, and it shows the same usage text as empty
		// arguments.
		for(String arg:args) {
			if(HELP_FLAG.equals(arg)) {
				messageWriter.showMessage("程序运行参数：\r\n"
						+ INDENT+SERVER_ROOT_FLAG+"="+"qhs的安装目录\r\n"
						+ INDENT+CONFIG_FLAG+"="+"配置文件所在的目录\r\n"
						+ INDENT+NO_PRINT_FLAG+"\r\n"
						+ INDENT+HELP_FLAG,"提示");
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * 规范--ServerRoot参数值
	 */
	public String resolveServerRoot(MessageWriter messageWriter,String[] args) {
		// Reset so that a code left by an earlier call does not survive a successful lookup.
		this.resetCodeLocation();
		String arg;
		
		for(int i=0;i<args.length;i++) {
			arg=args[i];
			
			// The length check skips a bare "--ServerRoot=" with no value; the first non-empty
			// occurrence wins and later ones are ignored.
			if(arg.startsWith(SERVER_ROOT_FLAG+"=") && arg.length()>(SERVER_ROOT_FLAG+"=").length()) {
				arg=arg.substring((SERVER_ROOT_FLAG+"=").length());
				// File resolves a relative value against the working directory.
				File file=new File(arg);
				// Checks run in order: existence, directory, readability. The first failure sets
				// its code (1010, 1020 or 1030), shows an error and stops.
				if(!file.exists()) {
					this.codeLocation=1010;
					messageWriter.showError(SERVER_ROOT_FLAG+"参数说明服务器所在的“"+arg+"”目录不存在。");
					return null;
				}else if(!file.isDirectory()) {
					this.codeLocation=1020;
					messageWriter.showError(SERVER_ROOT_FLAG+"参数说明的“"+arg+"”不是目录。");
					return null;
				}else if(!file.canRead()) {
					this.codeLocation=1030;
					messageWriter.showError(SERVER_ROOT_FLAG+"参数说明的“"+arg+"”目录不可读。");
					return null;
				}
				// Example: --ServerRoot=/opt/qhs yields "/opt/qhs/" on a Unix system, so callers
				// can append file names directly.
				return file.getAbsolutePath()+File.separatorChar;
			}
		}
		// Reached only when no argument supplies a non-empty --ServerRoot value; unlike the config
		// lookup, this case also shows an error.
		this.codeLocation=1040;
		messageWriter.showError("未设置"+SERVER_ROOT_FLAG+"运行参数说明服务器所在的目录。");
		return null;
	}
	
	/**
	 * 规范--Config参数值
	 */
	public String resolveConfigDir(MessageWriter messageWriter,String[] args) {
		this.resetCodeLocation();
		String arg;
		
		for(int i=0;i<args.length;i++) {
			arg=args[i];
			
			// Same matching rules as --ServerRoot, with failure codes 2010, 2020 and 2030 in the
			// same check order.
			if(arg.startsWith(CONFIG_FLAG+"=") && arg.length()>(CONFIG_FLAG+"=").length()) {
				arg=arg.substring((CONFIG_FLAG+"=").length());
				File file=new File(arg);
				if(!file.exists()) {
					this.codeLocation=2010;
					messageWriter.showError(CONFIG_FLAG+"参数说明的“"+arg+"”目录不存在。");
					return null;
				}else if(!file.isDirectory()) {
					this.codeLocation=2020;
					messageWriter.showError(CONFIG_FLAG+"参数说明的“"+arg+"”不是目录。");
					return null;
				}else if(!file.canRead()) {
					this.codeLocation=2030;
					messageWriter.showError(CONFIG_FLAG+"参数说明的“"+arg+"”目录不可读。");
					return null;
				}
				return file.getAbsolutePath()+File.separatorChar;
			}
		}
		// A missing --Config is reported only through code 2040 and a null result, with no message
		// shown.
		this.codeLocation=2040;
		return null;
	}
	
	/**
	 * 分析是否设置了不输出记录标记
	 */
	public boolean hasNoPrintFlag(MessageWriter messageWriter,String[] args) {
		// Matches only the exact flag; messageWriter is not used here.
		for(String arg:args) {
			if(NO_PRINT_FLAG.equals(arg))
				return true;
		}
		
		return false;
	}

	/**
	 * 解析启动参数
	 */
	@Override
	public ConfigInfo parse(MessageWriter messageWriter, String[] args) {
		// 请求帮助
		boolean helpRequested=this.printHelpIfRequested(messageWriter, args);
		if(helpRequested) {
			// A help result carries null paths and a noPrint of false, so no directory is checked.
			return new ParseResult(helpRequested, null, null, false);
		}
		// 处理
		return new ParseResult(helpRequested, 
				this.resolveServerRoot(messageWriter, args),
				this.resolveConfigDir(messageWriter, args),
				this.hasNoPrintFlag(messageWriter, args));
	}

}
