/*
 * Converts objects to and from Java serialization bytes entirely in memory. Both methods return
 * null on any exception, so callers must check the result.
 */
package com.example.seh.net;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class SerializeUtil {
	
	//把对象序列化为二进制数据
	public static byte[] serialize(Object obj)
	{
		try
		{
			ByteArrayOutputStream byteout = new ByteArrayOutputStream();
			ObjectOutputStream objout = new ObjectOutputStream(byteout);
			objout.writeObject(obj);

			byte[] bytes = byteout.toByteArray();
			return bytes;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			// serialize prints the stack trace before returning null, while unserialize returns
			// null without logging.
			return null;
		}
	}

	//把序列化的二进制数据反序列为对象
	public static Object unserialize(byte[] bytes)
	{
		try
		{
			ByteArrayInputStream bytein = new ByteArrayInputStream(bytes);
			ObjectInputStream objin = new ObjectInputStream(bytein);
			Object obj = objin.readObject();

			return obj;
		}
		catch(Exception e)
		{			
			return null;
		}
	}
	
}
