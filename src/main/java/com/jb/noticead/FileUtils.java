/*
 * Every public method opens its own stream and, for objects, hands it to readObject or
 * writeObject, which close both streams whatever happens. Readers turn any failure, a missing file
 * included, into null; writers print the stack trace and return, so a caller can't tell that a
 * write failed.
 */
package com.jb.noticead;

import android.content.Context;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/**
 * Files of the service: objects kept in app-private files, objects kept in one folder on external
 * storage that every app bundling the service shares, and the bytes of the image cache. A missing
 * or unreadable file gives null.
 */
public class FileUtils
{
	/** The folder on external storage shared by every app that bundles the service. */
	public static final String SHARED_FOLDER = "noticead";

	public static Object readSerializeFile(String name, Context context)
	{
		try
		{
			return readObject(context.openFileInput(name));
		}
		catch(Exception e)
		{
			return null;
		}
	}

	public static void writeSerializeFile(String name, Context context, Object object)
	{
		try
		{
			writeObject(context.openFileOutput(name, Context.MODE_PRIVATE), object);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	public static Object readObjectFile(String name)
	{
		try
		{
			return readObject(new FileInputStream(new File(sharedFolder(), name)));
		}
		catch(Exception e)
		{
			return null;
		}
	}

	public static void writeObjectFile(Object object, String name)
	{
		try
		{
			File folder = sharedFolder();
			// Makes the folder on the first write; if it can't be made, the stream below throws
			// and the write is only printed.
			folder.mkdirs();
			writeObject(new FileOutputStream(new File(folder, name)), object);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	public static boolean isFileExists(String path)
	{
		// False for a folder as well as for a missing path.
		return new File(path).isFile();
	}

	public static byte[] openFile(String path)
	{
		try(InputStream in = new FileInputStream(path))
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// Reads 4096 bytes at a time until read gives -1, so a file of any size comes back
			// whole; an empty file gives an empty array, not null.
			for(int n; (n = in.read(buffer)) != -1;)
				out.write(buffer, 0, n);
			return out.toByteArray();
		}
		catch(Exception e)
		{
			return null;
		}
	}

	public static void saveFile(String path, byte[] bytes)
	{
		try(OutputStream out = new FileOutputStream(path))
		{
			out.write(bytes);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	private static File sharedFolder()
	{
		return new File(Environment.getExternalStorageDirectory(), SHARED_FOLDER);
	}

	private static Object readObject(InputStream in) throws Exception
	{
		// The outer stream is a resource too, so it is closed even when the ObjectInputStream
		// constructor throws on reading the stream header, as it does on an empty file.
		try(InputStream stream = in; ObjectInputStream ois = new ObjectInputStream(stream))
		{
			return ois.readObject();
		}
	}

	private static void writeObject(OutputStream out, Object object) throws Exception
	{
		// Try-with-resources closes the ObjectOutputStream first, which flushes the object into
		// the file before the file stream closes.
		try(OutputStream stream = out; ObjectOutputStream oos = new ObjectOutputStream(stream))
		{
			oos.writeObject(object);
		}
	}
}
