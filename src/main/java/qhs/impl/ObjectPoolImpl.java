package qhs.impl;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import qhs.config.Objects;
import qhs.interfaces.ObjectPool;

public class ObjectPoolImpl implements ObjectPool {
	static private void _ReadMe(){
		//加载各类对象（系统组件对象、线程特定对象、连接特定对象）。
		//如果某一类不需要加载，则其数组为空即可。
		//如果有异常抛出，则表示不满足创建ObjectPoolImpl的条件。
		//各类对象应具备如下特征：
		//	0、有默认构造方法。
		//	1、系统组件对象，要求对象应具备如下特征：
		//		0、提供void clear()实例方法，用于清除所有待发送内容。
		//	2、线程特定对象，要求对象应具备如下特征：
		//		0、提供void clear()实例方法，用于清除所有待发送内容。
		//		1、提供String update(String str)实例方法，用来更新该对象中的数据。
		//	3、连接特定对象，要求对象应具备如下特征：
		//		0、提供void clear()实例方法，用于清除所有待发送内容。
	}

	//比较两个ID，忽略编码在0x00至0x20之间的字符。
	//一方先结束时，较短的一方为小：返回-1或+1；否则返回首个不同字符之差。
	protected static int compareIDs(final char[] id1Str , int id1Start, final int id1End, final char[] id2Str) { 
		int id2Start = 0; final int id2End = id2Str.length;
		int id1Char, id2Char;
		while(true)
		{
			id1Char = -1;
			while(id1Start<id1End)
			{
				id1Char = id1Str[id1Start++];
				if (('\u0000' <= id1Char) && (id1Char <= '\u0020') ) {
					id1Char = -1;
					continue;
				}
				else
					break;
			}
			id2Char = -1;
			while(id2Start<id2End)
			{
				id2Char = id2Str[id2Start++];
				if (('\u0000' <= id2Char) && (id2Char <= '\u0020') ) {
					id2Char = -1;
					continue;
				}
				else
					break;
			}
			if ((id1Char == -1) && (id2Char == -1)) return 0;
			if (id1Char  == -1) return -1;
			if (id2Char  == -1) return +1;
			int diff = id1Char - id2Char;
			if (diff != 0) return diff;
		}		
	}
	//比较给定的id与预定义的id。
	protected static int compareIDs(final char[] id1Str , final int id1Length, final char[] id2Str) { 
		return ObjectPoolImpl.compareIDs(id1Str, 0, id1Length, id2Str);
	}
	
	//用来保存对象信息的类。每个对象都有一个ID，即一个字符串标识。
	private static class ObjectContext {
		//此类一旦创建，不可改变。即所有域成员均为final。
		private final char[] id;  //对象ID。其值应该是一常量。
		private final Object obj; //相应的对象。
		
		private final Method updateMethod;//如果不为null，用于更新该对象数据。一般值为：public String update(String str)。
		private final Method clearMethod; //如果不为null，用于清除该对象中的所有数据。
		
		//保存|idStr|的副本
		public ObjectContext(char[] idStr, final Object o, final Method updateMO, final Method clearMO) {
			this.id = idStr.clone();
			this.obj = o;
			
			this.updateMethod = updateMO; 
			this.clearMethod = clearMO;
		}
	}
	
	//ID的缺省比较函数，按compareIDs的规则进行排序。
	private static class ComparatorImpl implements Comparator<ObjectContext> {
		@Override
		public int compare(ObjectContext obj0, ObjectContext obj1) {
					return compareIDs(obj0.id, obj0.id.length, obj1.id);//实际比较，此模块不对id自身进行验证，假定它是正确的
		}
	}
		
	private final ObjectContext[] objectContexts;//存放所有对象的数组，按ID排序，即实际的数据容器。
	
	public ObjectPoolImpl(final Objects.GlobalObjectClass[] objs) throws Exception{
		if(objs==null) throw new NullPointerException("classes == null");
		
		List<ObjectContext> globalObjectList = new ArrayList<ObjectContext>(); 
		try {
			for(Objects.GlobalObjectClass obj : objs) {				
				Method clearMethod = get_clear_Method(obj.cls);
				
				globalObjectList.add(new ObjectContext(obj.id.toCharArray(), obj.cls.newInstance(), null, clearMethod)); 
			}
						
			//按ID进行排序
			Collections.sort(globalObjectList, new ComparatorImpl());
			
			//创建|objectContexts|
			objectContexts = new ObjectContext[globalObjectList.size()];
			globalObjectList.toArray(objectContexts);			
		}
		finally {
			globalObjectList.clear(); 
		}
	}
	
	public ObjectPoolImpl(final Objects.ThreadSpecificObjectClass[] objs) throws Exception{
		if(objs==null) throw new NullPointerException("classes == null");
		
		List<ObjectContext> threadObjectList = new ArrayList<ObjectContext>(); 
		try {
			for(Objects.ThreadSpecificObjectClass obj : objs) {	
				
				Method updateMethod = get_update_Method(obj.cls);
				Method clearMethod = get_clear_Method(obj.cls);
				
				threadObjectList.add(new ObjectContext(obj.id.toCharArray(), obj.cls.newInstance(), updateMethod, clearMethod));
			}
						
			//按ID进行排序
			Collections.sort(threadObjectList, new ComparatorImpl());
			
			//创建|objectContexts|
			objectContexts = new ObjectContext[threadObjectList.size()];
			threadObjectList.toArray(objectContexts);			
		}
		finally {
			threadObjectList.clear();
		}
	}
	
	//返回public、非static且返回String的update(String)方法；不满足时返回null。
	private static Method get_update_Method(final Class cls) {
		Method retVal = null;
		try {
			retVal = cls.getDeclaredMethod("update", new Class[]{String.class});
			
			int modifiers = retVal.getModifiers();
			if ( !Modifier.isPublic(modifiers) ) throw new Exception();
			if ( Modifier.isStatic(modifiers) ) throw new Exception();
			
			if (retVal.getReturnType() != String.class) throw new Exception();
		}
		catch (Throwable e) 
		{
			retVal = null;
		}
		
		return retVal;
	}
	
	//返回public、非static且返回void的clear()方法；不满足时返回null。
	private static Method get_clear_Method(final Class cls) {
		Method retVal = null;
		try {
			retVal = cls.getDeclaredMethod("clear", new Class[]{});
			
			int modifiers = retVal.getModifiers();
			if ( !Modifier.isPublic(modifiers) ) throw new Exception();
			if ( Modifier.isStatic(modifiers) ) throw new Exception();
			
			if (retVal.getReturnType() != void.class) throw new Exception();
		}
		catch (Throwable e) 
		{
			retVal = null;
		}
		
		return retVal;
	}
	
	public ObjectPoolImpl(final Objects.ConnectionSpecificObjectClass[] objs) throws Exception{
		if(objs==null) throw new NullPointerException("classes == null");
		
		List<ObjectContext> connectionObjectList = new ArrayList<ObjectContext>(); 
		try {
			for(Objects.ConnectionSpecificObjectClass obj : objs) {	
				
				Method clearMethod = get_clear_Method(obj.cls);
				
				connectionObjectList.add(new ObjectContext(obj.id.toCharArray(), obj.cls.newInstance(), null, clearMethod));
			}
						
			//按ID进行排序
			Collections.sort(connectionObjectList, new ComparatorImpl());
			
			//创建|objectContexts|
			objectContexts = new ObjectContext[connectionObjectList.size()];
			connectionObjectList.toArray(objectContexts);			
		}
		finally {
			connectionObjectList.clear();
		}
	}
	
	private boolean cleared = false;
	
	//在已排序的数组中二分查找指定ID，找不到或已清空时返回{@code null}
	private ObjectContext find(final char[] idStr) { 
		if(idStr==null) throw new NullPointerException("id == null");
		if(idStr.length==0) throw new IllegalArgumentException("id.length == 0");
		
		int idValStart = 0;
		int idValEnd = idStr.length;
								
		if(this.cleared) return null;
		
		int lo = 0;
		int hi = this.objectContexts.length - 1;
		ObjectContext pCurrObj = null;
		while (lo <= hi) 
		{
            // Key is in a[lo..hi] or not present.
            int mid = (lo + hi) / 2;
            pCurrObj = objectContexts[mid];
            int c = compareIDs(idStr, idValStart, idValEnd, pCurrObj.id);
            if      (c > 0) lo = mid + 1;
            else if (c < 0) hi = mid - 1;
            else 		   //找到！
            	return pCurrObj; 
        }
		
		return null; //找不到
	}
	@Override
	synchronized public Object get(final char[] id) {
		ObjectContext respectiveObjectContext = find(id);
		if (respectiveObjectContext != null)
			return respectiveObjectContext.obj;
		else
			return null;
	}

	@Override
	synchronized public String updateThreadSpecificObject(final String id, final String info) throws Throwable  {
		ObjectContext respectiveObjectContext = find(id.toCharArray());
		if (respectiveObjectContext != null) {
			if (respectiveObjectContext.updateMethod == null) {
				throw new Exception("用于创建ID为“" + id + "”的线程特定对象的" + respectiveObjectContext.obj.getClass().getCanonicalName() + "类未定义有“public String update(" + String.class.getCanonicalName() + " str)”实例方法。");
			}
			
			String retVal = (String) respectiveObjectContext.updateMethod.invoke(respectiveObjectContext.obj, info);
			
			return retVal;
		}
		else throw new Exception("不存在ID为“" + id + "”的线程特定对象。");
	}

	//对所有对象调用其clear方法，忽略调用中抛出的异常。
	@Override
	synchronized public void invokeClearMethodOnBufferedObjects() {
		if (this.cleared) {
			return;
		}
		
		ObjectContext pCurrentObj = null;
		for(int i=0; i<this.objectContexts.length; ++i)
		{
			pCurrentObj = objectContexts[i];
			if(pCurrentObj.clearMethod != null) {
				try {
					pCurrentObj.clearMethod.invoke(pCurrentObj.obj);
				}
				catch (Throwable e) {
				}
			}
		}
	}

	@Override
	synchronized public void clear() {
		this.cleared = true;
		
		for (int i=0; i<this.objectContexts.length; ++i)
			this.objectContexts[i] = null;
	}
}
