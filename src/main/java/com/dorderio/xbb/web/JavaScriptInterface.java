package com.dorderio.xbb.web;

/**
 * 调用这个android对象的方法，可以调用到相应的java方法。方法名及参数类型必须一致！
 * android对象接口定义自己想要的方法
 *
 */
public final class JavaScriptInterface
{

	/**
	 * JS调用的登录入口，目前不做任何处理
	 * @param json
	 */
	public void login(final String json)
	{
	}

}
