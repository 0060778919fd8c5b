package com.obvalio;

import java.lang.reflect.InvocationTargetException;

import org.json.JSONException;
import org.json.JSONObject;

//-----------------------------------------------------------------------

/**
 * The object used to represent the store to the application.
 * 
 * All the work is delegated to the provider instance.
 * 
 */
public class ObvaLioStore
{
	/**
	 * Preferred ctor.
	 * 
	 * @throws InvocationTargetException
	 * @throws NoSuchMethodException
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 */
	protected ObvaLioStore (ObvaLioContext context, int iNativeHandle, Class<?> oClass) throws IllegalAccessException,
	        InstantiationException, NoSuchMethodException, InvocationTargetException
	{
		m_NativeContext = context;
		m_NativeHandle = iNativeHandle;
		System.out.println ("[KDStoreImpl] creating provider: " + oClass);
		// The meta-data key is the package name followed by ".STORE_CONFIG".
		final String sJson = AndroidUtils.getMetaDataString (m_NativeContext.getActivity (), m_NativeContext.getActivity ()
		        .getPackageName () + ".STORE_CONFIG");
		if (sJson != null)
		{
			try
			{
				// m_Config stays null when the meta-data is absent or is not valid JSON.
				m_Config = new JSONObject (sJson);
				System.out.println ("[KDStoreImpl] found config: " + m_Config);
			} catch (final JSONException e)
			{
				/* swallow */
			}
		}
		// The provider needs a public constructor taking ObvaLioStore.Context, the nested
		// interface rather than the Android one. m_ProviderContext is set by its field initializer
		// before this body runs.
		m_Provider = (Provider) oClass.getConstructor (Context.class).newInstance (m_ProviderContext);
	}

	/**
	 * Instantiates the provider class and builds the store.
	 * 
	 * @throws ClassNotFoundException
	 * @throws InvocationTargetException
	 * @throws NoSuchMethodException
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 */
	public static ObvaLioStore create (ObvaLioContext context, int iNativeHandle, String sSignature)
	        throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException,
	        InvocationTargetException
	{
		// The provider class is resolved by the native context from the signature.
		return new ObvaLioStore (context, iNativeHandle, context.kdGetStoreClass ("KDStore", sSignature));
	}

	// Provider delegation

	public Request BeginPurchase (Product oProduct)
	{
		return m_Provider.BeginPurchase (oProduct);
	}

	public void Close ()
	{
		m_Provider.Close ();
		// After Close, every delegating method throws NullPointerException.
		m_Provider = null;
		m_NativeHandle = 0;
	}

	public void FinishPurchase (Request oRequest, boolean bMark)
	{
		m_Provider.FinishPurchase (oRequest, bMark);
	}

	public String GetAppLink ()
	{
		return m_Provider.GetAppLink ();
	}

	public Product GetProduct (String sID)
	{
		return m_Provider.GetProduct (sID);
	}

	public String GetTitle ()
	{
		return m_Provider.GetTitle ();
	}

	public Request RestorePurchases ()
	{
		return m_Provider.RestorePurchases ();
	}

	// Store objects

	static public abstract class Product
	{
		/**
		 * Native code writes this field by name, so its name and type must stay.
		 */
		long m_NativeHandle; // filled by the native code (do not rename)

		public String GetID ()
		{
			return null;
		}

		public String GetLocalizedDescription ()
		{
			return null;
		}

		public String GetLocalizedPrice ()
		{
			return null;
		}

		public String GetLocalizedTitle ()
		{
			return null;
		}
	}

	static public abstract class Request
	{
		/**
		 * Request states. The default GetState reports PURCHASING (-1).
		 */
		public static final int KD_STORE_PURCHASING = -1;
		public static final int KD_STORE_PURCHASED = 0;
		public static final int KD_STORE_FAILED = 1;
		public static final int KD_STORE_RESTORED = 2;
		public static final int KD_STORE_CANCELED = 3;

		/**
		 * Native code writes this field by name, so its name and type must stay.
		 */
		long m_NativeHandle; // filled by the native code (do not rename)

		public String GetLocalizedError ()
		{
			return null;
		}

		public String GetProductID ()
		{
			return null;
		}

		public String GetReceipt ()
		{
			return null;
		}

		public int GetState ()
		{
			return KD_STORE_PURCHASING;
		}
	}

	// Provider interface

	public interface Provider
	{
		Request BeginPurchase (Product oProduct);

		void Close ();

		void FinishPurchase (Request oRequest, boolean bMark);

		String GetAppLink ();

		Product GetProduct (String sID);

		String GetTitle ();

		Request RestorePurchases ();
	}

	// Context handed to the provider

	protected Context m_ProviderContext = new Context () {
		// This may return null, as set by the constructor.
		public JSONObject getConfig ()
		{
			return m_Config;
		}

		public ObvaLioContext getNative ()
		{
			return m_NativeContext;
		}

		public String getString (String sKey)
		{
			return GetLocalized (sKey);
		}

		public void onRequestStateChanged (Request request)
		{
			// Hands each state change to native code.
			OnRequestStateChanged (request);
		}
	};

	/**
	 * Represents the provider context: the context in which the provider interface operates.
	 * 
	 */
	public interface Context
	{
		public JSONObject getConfig ();

		public ObvaLioContext getNative ();

		public String getString (String sKey);

		public void onRequestStateChanged (Request oRequest);
	}

	// Local usage

	native String GetLocalized (String sKey);

	native void OnRequestStateChanged (Request oRequest);

	// Members

	protected ObvaLioContext m_NativeContext;
	protected long m_NativeHandle;

	protected Provider m_Provider;

	protected JSONObject m_Config;
}

//-----------------------------------------------------------------------
