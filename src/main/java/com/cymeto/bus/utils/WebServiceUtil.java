/*
 * Calls the SOAP web service for a named method and returns its reply as a string, after checking
 * that a network is available. requestService wraps the optional XML argument in a SOAP 1.1
 * envelope set for .NET and posts it with a 5000 ms timeout. When asked, it reads the reply as
 * Base64 text holding gzip data, which unGZip expands into UTF-16LE text.
 */
package com.cymeto.bus.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.cymeto.bus.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

import org.kobjects.base64.Base64;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

public class WebServiceUtil {
	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		return ni != null && ni.isConnectedOrConnecting();
	}

	/**
	 * Reads the decompressed stream one byte per call until read returns -1, collecting the bytes
	 * in memory, so the whole expanded reply is held at once.
	 */
	private static byte[] unGZip(byte[] data) throws IOException {
		final ByteArrayInputStream bis = new ByteArrayInputStream(data);
		GZIPInputStream gzip = new GZIPInputStream(bis);
		byte[] buf = new byte[1];
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		while (true) {
			int num = gzip.read(buf, 0, buf.length);
			if (num == -1) {
				break;
			} else {
				baos.write(buf, 0, num);
			}
		}
		byte[] b = baos.toByteArray();
		baos.flush();
		baos.close();
		gzip.close();
		bis.close();

		return b;
	}

	/**
	 * 请求服务
	 * 
	 * @param context
	 * @param serviceURL
	 * @param method
	 * @param xml
	 * @param isGzip
	 * @return
	 * @throws IOException
	 * @throws XmlPullParserException
	 */
	public static String requestService(Context context, String serviceURL, String method,
			String xml, boolean isGzip) throws IOException,
			XmlPullParserException {
		String response = null;

		if (!isNetworkConnected(context)) {
			// Without a network no request is made, and the localized NO_NET text is returned in
			// place of a reply, so callers see it as an ordinary string.
			response = context.getString(R.string.NO_NET);
		} else {
			// 创建SoapObject对象
			SoapObject request = new SoapObject(Constants.NAMESPACE, method);
			if (xml != null && !"".equals(xml)) {
				// 向远程调用该方法传递inputXML参数
				request.addProperty("inputXML", xml);
			}
			// 创建SoapSerializationEnvelope 对象，并指定webService的版本
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);

			// 为 SOAP协议请求实体的内容赋值
			envelope.bodyOut = request;

			// 设置是否调用的是.Net开发的WebService;
			envelope.dotNet = true;

			// 创建HttpTransportSE对象，传递WebService服务器地址;
			HttpTransportSE ht = new HttpTransportSE(serviceURL, 5000);
			// 使用SOAP协议调用WebService
			ht.call(Constants.NAMESPACE + method, envelope);

			// 获取远程调用方法的返回值
			Object result = envelope.getResponse();

			// A null reply leaves response null, so callers may receive null as well as text.
			if (result != null) {
				if (isGzip) {
					byte[] b = Base64.decode(result.toString());
					// 解压gzip数据
					response = new String(unGZip(b), "UTF-16LE");
				} else {
					response = result.toString();
				}
			}
		}
		return response;
	}

}
