package qhs.codec;

import javax.swing.JOptionPane;

import app.core.HeaderWriter2;

/**
 * Shows messages in an error dialog, falling back to standard output.
 */
public class MessageDialog implements HeaderWriter2 {
	
	@Override
	public void setHeader(String content, String title) {
		try {
			JOptionPane.showMessageDialog(null, content, title, JOptionPane.ERROR_MESSAGE);
		} catch (Throwable exc) {
			System.out.println(content);
		}
	}
	
	@Override
	public void removeHeader(String content) {
		setHeader(content, "错误");
	}
	
}
