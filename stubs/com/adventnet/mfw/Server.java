/*
 * Stand-in for the application server that loads this code (com.adventnet.mfw.Server), and the start
 * of the program: it boots (the settings, the project's routing DataSource handed to the persistence
 * stand-in), then does the host's part for one call
 *     <class> <method> [args...]
 * A static method is called as it is; for an instance method the class is created with its
 * no-argument constructor, as the scheduler does for a job and the container for a bean. Arguments
 * are converted to the parameter types: strings, numbers, booleans, null; a JSON object
 * {"Table":{"COLUMN":value}} to a DataObject, any other JSON object to a class with public fields (a
 * JSON array to a List, an object to Properties). The result is printed; an exception is printed with
 * its causes and the exit status is 1.
 */
package com.adventnet.mfw;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sas.ds.SASDataSource;
import com.zoho.conf.Configuration;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class Server implements ServerInterface
{
	public String getVersion()
	{
		return Configuration.getString("server.version");
	}

	public static void boot()
	{
		RelationalAPI.setDataSource(new SASDataSource());
	}

	public static void main(String[] args)
	{
		if(args.length < 2)
		{
			System.err.println("usage: <class> <method> [args...]");
			System.exit(2);
		}
		try
		{
			boot();
			Object result = call(args[0], args[1], Arrays.copyOfRange(args, 2, args.length));
			System.out.println(result);
		}
		catch(Throwable t)
		{
			t = t instanceof java.lang.reflect.InvocationTargetException ? t.getCause() : t;
			t.printStackTrace(System.out);
			System.exit(1);
		}
	}

	public static Object call(String className, String methodName, String[] args) throws Exception
	{
		Class<?> cls = Class.forName(className);
		List<Method> candidates = new ArrayList<>();
		for(Method m : cls.getMethods())
		{
			if(m.getName().equals(methodName) && (m.isVarArgs() ? args.length >= m.getParameterCount() - 1 : args.length == m.getParameterCount()))
			{
				candidates.add(m);
			}
		}
		candidates.sort(Comparator.comparing(Method::isVarArgs));
		Exception lastMismatch = new NoSuchMethodException(className + "." + methodName + " with " + args.length + " arguments");
		for(Method m : candidates)
		{
			Object[] values;
			try
			{
				values = convert(m, args);
			}
			catch(IllegalArgumentException e)
			{
				lastMismatch = e;
				continue;
			}
			Object target = Modifier.isStatic(m.getModifiers()) ? null : cls.getDeclaredConstructor().newInstance();
			Object result = m.invoke(target, values);
			return m.getReturnType() == void.class ? "done" : result;
		}
		throw lastMismatch;
	}

	private static Object[] convert(Method m, String[] args) throws Exception
	{
		Class<?>[] types = m.getParameterTypes();
		Object[] values = new Object[types.length];
		int fixed = m.isVarArgs() ? types.length - 1 : types.length;
		for(int i = 0; i < fixed; i++)
		{
			values[i] = convert(args[i], types[i]);
		}
		if(m.isVarArgs())
		{
			values[fixed] = Arrays.copyOfRange(args, fixed, args.length);
		}
		return values;
	}

	private static Object convert(String arg, Class<?> type) throws Exception
	{
		if(arg.equals("null") && !type.isPrimitive())
		{
			return null;
		}
		try
		{
			if(type == String.class)
			{
				return arg;
			}
			if(type == long.class || type == Long.class)
			{
				return Long.valueOf(arg);
			}
			if(type == int.class || type == Integer.class)
			{
				return Integer.valueOf(arg);
			}
			if(type == boolean.class || type == Boolean.class)
			{
				if(!arg.equals("true") && !arg.equals("false"))
				{
					throw new IllegalArgumentException("Not a boolean: " + arg);
				}
				return Boolean.valueOf(arg);
			}
			return fromJson(new JSONObject(arg), type);
		}
		catch(org.json.JSONException | NumberFormatException e)
		{
			throw new IllegalArgumentException("Cannot convert " + arg + " to " + type.getName(), e);
		}
	}

	private static Object fromJson(JSONObject json, Class<?> type) throws Exception
	{
		if(type == DataObject.class)
		{
			DataObject dobj = DataAccess.constructDataObject();
			for(String table : json.keySet())
			{
				Row row = new Row(table);
				JSONObject columns = json.getJSONObject(table);
				for(String column : columns.keySet())
				{
					row.set(column, columns.get(column) == JSONObject.NULL ? null : columns.get(column));
				}
				dobj.addRow(row);
			}
			return dobj;
		}
		if(type.isInterface() || type.getName().startsWith("java."))
		{
			throw new IllegalArgumentException("Cannot make a " + type.getName() + " from JSON");
		}
		Object obj = type.getDeclaredConstructor().newInstance();
		for(String key : json.keySet())
		{
			Field f = type.getField(key);
			Object value = json.get(key);
			if(value instanceof JSONArray)
			{
				value = ((JSONArray) value).toList();
			}
			else if(value instanceof JSONObject)
			{
				Properties p = new Properties();
				((JSONObject) value).toMap().forEach((k, v) -> p.put(k, String.valueOf(v)));
				value = p;
			}
			f.set(obj, value == JSONObject.NULL ? null : value instanceof String || value instanceof List || value instanceof Properties ? value : convert(String.valueOf(value), f.getType()));
		}
		return obj;
	}
}
