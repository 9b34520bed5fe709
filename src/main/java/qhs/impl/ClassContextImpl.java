/*
 * Pairs a loaded class with the path of the jar file it came from. Both values are final, set once
 * by the constructor, and returned as given.
 */
package qhs.impl;

import qhs.interfaces.ClassContext;

/**
 * 已装载的Java类的上下文。<br>
 */
public class ClassContextImpl implements ClassContext{
	private final String jarFilePath;
	private final Class loadedClass;

	public ClassContextImpl(String jarFilePath, Class loadedClass){
		this.jarFilePath = jarFilePath;
		this.loadedClass = loadedClass;
	}

	@Override
	public synchronized String getJarFilePath(){
		return jarFilePath;
	}

	@Override
	public synchronized Class getLoadedClass(){
		return loadedClass;
	}
}
