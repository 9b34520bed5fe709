package qhs.config.interfaces;

/**
 * 配置文件类的基础接口
 */
public interface Base{

/**
 * 解析 配置文件 数据。<br>
 */
	void parse(byte[] data) throws Exception;

/**
 * 获取 可用线程总数。<br>
 */
	int getThreadCount();

/**
 * 获取 是否 使用 单线程模式。<br>
 */
	public boolean getSingleThreadModel();

/**
 * 获取 http2的 每连接 并发流 最大数。<br>
 */
	public int getConcurrentStreamMaxCount();

/**
 * 获取 请求 动态表 配置。<br>
 */
	DynamicTable getRequestDynamicTable();

/**
 * 获取 响应 动态表 配置。<br>
 */
	DynamicTable getResponseDynamicTable();

/**
 * 获取 接收http2协议 帧数据 时，<br>
 * 帧数据的最大允许长度。<br>
 */
	int getReceivingFrameMaxSize();

/**
 * 获取 发送http2协议 帧数据 时，<br>
 * 帧数据的最大允许长度。<br>
 */
	int getSendingFrameMaxSize();

/**
 * 获取 web根目录。<br>
 */
	String getDocumentRoot();

/**
 * 获取 所有 监听用 ServerSocket 的 配置。<br>
 */
	ServerSocket[] getServerSockets();

/**
 * 获取 是否启用 系统 托盘区。<br>
 */
	public boolean getSystemTray();

	interface ServerSocket{
/**
 * 获取 监听 ip地址。<br>
 */
		String address();
/**
 * 获取 端口号。<br>
 */
		int port();
/**
 * 获取 ServerSocket 的 backlog 大小。<br>
 */
		int backlog();
/**
 * ServerSocket是否阻塞。<br>
 */
		boolean block();
/**
 * 获取 阻塞式ServerSocket 的 超时时长。<br>
 */
		int timeout();
/**
 * 获取 阻塞式ServerSocket 的 每次休眠时间。<br>
 */
		int sleepTime();
/**
 * 获取 是否 是 SSL ServerSocket。<br>
 */
		boolean isSSLServerSocket();
/**
 * 获取 证书文件的路径。<br>
 */
		String keyStore();
/**
 * 获取 证书文件 的 对应密码。<br>
 */
		String password();
/**
 * 获取 是否 开启 客户端证书 验证。<br>
 */
		boolean authClient();
/**
 * 获取 连接 最大数量。<br>
 */
		int connectionMaxCount();
/**
 * 获取 每连接 请求 最大次数。<br>
 */
		int requestMaxTimes();
	}
	HTTPRequest getHTTPRequest();
	URIParser getURIParser();
	URLRewriter getURLRewriter();
	DebugOutputer getDebugOutputer();
	ErrorResponseCreater getErrorResponseCreater();
	LicenseServer getLicenseServer();
//输出错误与异常的日志文件
	String getLogFile();
	void checkFiles() throws Exception;
	void checkConfig() throws Exception;

	interface DynamicTable{
		int maxSize();
		int headerMaxCount();
	}
	interface HTTPRequest{
		int headerBlockBufferSize();
		int payloadBodyBufferSize();
	}
	interface URIParser{
		int pathMaxLength();
		int queryMaxLength();
	}
	interface URLRewriter{
/**
 * 外部jar文件 与 其中 实现类 的 类名。<br>
 */
		String jarFile();
		String className();
	}
	interface DebugOutputer{
/**
 * 外部jar文件 与 其中 实现类 的 类名。<br>
 */
		String jarFile();
		String className();
	}
	interface ErrorResponseCreater{
		String jarFile();
		String className();
	}
	interface LicenseServer{
		String address();
		int port();
	}

}
