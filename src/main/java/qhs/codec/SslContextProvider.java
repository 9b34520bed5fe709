/*
 * Builds a TLS context for each secure listener from a matching keystore entry. setKeyStores must
 * be called first, because loadSslContexts searches that array. The first missing keystore or
 * failed load stops the run and returns false.
 */
package qhs.codec;

import java.io.FileInputStream;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import app.core.SslContextLoader;
import app.core.ServerContext;
import app.core.KeyValue;
import qhs.core.LineWriter;

/**
 * 将监听到的TCP请求
 * 
 * 在注册到侦听列表前由当前这个类解析 SSL 密钥
 * 
 */
public class SslContextProvider implements SslContextLoader {

	/**
	 * Each entry's key is a keystore file name, matched against the listener's keystore name; its
	 * value is the password.
	 */
	private KeyValue[] keyStores = null;

	/**
	 * 创建一个TLS安全上下文
	 * 
	 * @param log
	 *            日志输出接口
	 * @param fileName
	 *            密钥库的文件名称
	 * @param password
	 *            私钥对的密码
	 * @return 返回创建的安全上下文
	 */
	private SSLContext createSslContext(LineWriter log, String fileName,
			String password) {

		try {

			TrustManagerFactory tm = TrustManagerFactory.getInstance("PKIX");
			SSLContext context = SSLContext.getInstance("TLSv1.3");
			KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
			KeyStore keyStore = KeyStore.getInstance("JKS");
			try (FileInputStream in = new FileInputStream(fileName)) {
				keyStore.load(in, password.toCharArray());
			}
			tm.init(keyStore);
			// The same keystore supplies both trusted certificates and key pairs, so one password
			// must unlock both the store and its private keys.
			kmf.init(keyStore, password.toCharArray());
			context.init(kmf.getKeyManagers(), tm.getTrustManagers(), null);
			return context;
		} catch (Exception e) {
			if (log != null)
				log.writeLine("错误：尝试加载、解密“" + fileName + "”密钥库文件时抛出异常：\r\n"
						+ StackTraces.stackTraceToString(e));
		}

		// Returning null makes loadSslContexts return false.
		return null;
	}

	/**
	 * 初始化密钥对集合
	 */
	@Override
	public void setKeyStores(KeyValue[] keyStores) {
		this.keyStores = keyStores;
	}

	/**
	 * 将已注册端口的方式与密钥匹配
	 */
	@Override
	public boolean loadSslContexts(LineWriter log, ServerContext[] entries) {

		for (ServerContext entry : entries) {
			if (entry.getListener().isSecure()) {
				KeyValue keyStore = null;

				// If names repeat, the first matching entry wins.
				for (KeyValue ks : this.keyStores) {
					if (entry.getListener().getKeyStore().equals(ks.getKey())) {
						keyStore = ks;
						break;
					}
				}
				if (keyStore == null) {
					if (log != null)
						log.writeLine("错误：没有与“" + entry.getListener().getKeyStore() + "”匹配的密钥库。");
					// Entries handled before this failure keep the contexts already set on them.
					return false;
				}

				SSLContext context = this.createSslContext(log,
						keyStore.getKey(), keyStore.getValue());
				if (context == null)
					return false;
				entry.setSslContext(context);
			}
		}

		// Also returns true when no listener is secure or entries is empty.
		return true;
	}
}
