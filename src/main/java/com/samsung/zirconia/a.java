/*
 * Reads phone identifiers once, in the constructor, from TelephonyManager, Build and a system
 * property. It picks one of them as the primary id and exposes each value through getters that
 * turn null into an empty string.
 */
package com.samsung.zirconia;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.lang.reflect.Method;

class a
{
	private String b;
	private String c;
	private String d;
	private String a;
	private boolean e;

	/**
	 * The TelephonyManager calls need phone-state permission; without it they throw
	 * SecurityException out of the constructor.
	 */
	public a(Activity activity)
	{
		Context context = activity.getApplicationContext();
		TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);

		String defaultId = "000000000000000";
		String dvid = tm.getDeviceId();
		String androidId = a(context, "ro.serialno", "Unknown");
		c = tm.getSubscriberId();
		d = tm.getLine1Number();
		a = Build.MODEL;

		// e is true only when the device id exactly equals defaultId; a null id leaves it false.
		if(dvid != null && (dvid.compareTo(defaultId) == 0))
			e = true;
		else
			e = false;

		if(e == false)
		{
			// Phones with a radio use the device id; others use the serial property, or defaultId
			// when that property is null or equals the "Unknown" default.
			if(tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
			{
				b = dvid;
			}
			else
			{
				// devices without telephony fall back to the serial number
				if(androidId == null || androidId.equals("Unknown"))
					androidId = defaultId;
				b = androidId;
			}
		}
		else
		{
			b = dvid;
		}
	}

	// android.os.SystemProperties is hidden, so it is read via reflection
	private static String a(Context context, String key, String defValue)
	{
		String ret = defValue;
		try
		{
            ClassLoader cl = context.getClassLoader();
            Class<?> SystemProperties = cl.loadClass("android.os.SystemProperties");
            Method get = SystemProperties.getMethod("get", String.class, String.class);
            Object[] params = new Object[2];
            params[0] = new String(key);
            params[1] = new String(defValue);
            // Any reflection failure is swallowed and defValue is returned.
            return (String)get.invoke(SystemProperties, params);
        }
		catch(Exception ex)
		{
        }
        return ret;
	}

	/**
	 * Getter letters do not match field letters: a() returns b, b() the subscriber id, c() the
	 * model, and d() the line number.
	 */
	public String a()
	{
		return (b != null) ? b : "";
	}

	public String b()
	{
		return (c != null) ? c : "";
	}

	public String c()
	{
		return (a != null) ? a : "";
	}

	public String d()
	{
		return (d != null) ? d : "";
	}

	public boolean e()
	{
		return e;
	}
}
