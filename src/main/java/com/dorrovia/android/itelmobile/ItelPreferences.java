package com.dorrovia.android.itelmobile;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorrovia.android.itelmobile.util.log.ItelLogger;
import com.dorrovia.android.itelmobile.utils.DateUtils;

import java.text.ParseException;
import java.util.Date;

/**
 * Класс для работы с настройками приложения
 */
public class ItelPreferences {
	
	//префикс ключей настроек и суффикс имени файла настроек
	private static final String NAMESPACE = "itel";
	
	private static final ItelLogger log = ItelLogger.getLogger();

	/**
	 * Только для чтения. Ключ настройки для хранения имени или ip адреса сервера приложений
	 */
	private static final String KEY_ITEL_API_SERVER_HOST = NAMESPACE.concat(".KEY_ITEL_API_SERVER_HOST");

	/**
	 * Только для чтения. Ключ настройки для хранения токена, получаемого при GCM регистрации
	 * и передаваемого для регистрации приложения на бекенде серверов приложений.
	 */
	private static final String KEY_GCM_REGISTRATION_ID =
			NAMESPACE.concat(".KEY_GCM_REGISTRATION_ID");

	/**
	 * Только для чтения. Ключ настройки для хранения версии приложения
	 */
	private static final String KEY_APPLICATION_VERSION =
			NAMESPACE.concat(".KEY_APPLICATION_VERSION");
	
	/**
	 * Только для чтения. Ключ настройки для хранения порта сервера приложений
	 */
	private static final String KEY_ITEL_API_SERVER_PORT =
			NAMESPACE.concat(".KEY_ITEL_API_SERVER_PORT");
	
	/**
	 * Только для чтения. Ключ настройки для хранения токена клиентского приложения на сервере
	 */
	private static final String KEY_ITEL_CLIENT_APP_TOKEN =
			NAMESPACE.concat(".KEY_ITEL_CLIENT_APP_TOKEN");

	/**
	 * Только для чтения. Ключ настройки для хранения идентификатора пользователя
	 */
	private static final String KEY_LOGGED_IN_USER_ID =
			NAMESPACE.concat(".KEY_LOGGED_IN_USER_ID");

	/**
	 * Только для чтения. Ключ настройки для хранения логина пользователя
	 */
	private static final String KEY_LOGGED_IN_USER_LOGIN =
			NAMESPACE.concat(".KEY_LOGGED_IN_USER_LOGIN");

	/**
	 * Только для чтения. Ключ настройки для хранения признака регистрации приложения на бекенде
	 */
	private static final String KEY_IS_REGISTERED_TO_BACKEND =
			NAMESPACE.concat(".KEY_IS_REGISTERED_TO_BACKEND");

	/**
	 * Только для чтения. Клиентское приложение хранит время последней полной загрузки 
	 * словарных данных.
	 */
	private static final String KEY_DICTIONARY_DATA_LAST_SYNC_DATE =
			NAMESPACE.concat(".KEY_DICTIONARY_DATA_LAST_SYNC_DATE");

	/**
	 * Только для чтения. Клиентское приложение хранит время последней полной загрузки метаданных
	 */
	private static final String KEY_METADATA_LAST_SYNC_DATE =
			NAMESPACE.concat(".KEY_METADATA_LAST_SYNC_DATE");

	/**
	 * Только для чтения. Клиентское приложение хранит время последней полной загрузки метаданных
	 * конфигурации фотографий
	 */
	private static final String KEY_PHOTO_CONFIGURATION_METADATA_LAST_SYNC_DATE =
			NAMESPACE.concat(".KEY_PHOTO_CONFIGURATION_METADATA_LAST_SYNC_DATE");

	/**
	 * Только для чтения. Время последней синхронизации иск
	 */
	private static final String KEY_CLAIMS_SYNC_DATE =
			NAMESPACE.concat(".KEY_CLAIMS_SYNC_DATE");

	/**
	 * Только для чтения. Время последней загрузки данных по иск
	 */
	private static final String KEY_CLAIMS_GET_DATE =
			NAMESPACE.concat(".KEY_CLAIMS_GET_DATE");
	/**
	 * Только для чтения. Время последней загрузки данных по перевозчику
	 */
	private static final String KEY_CARRIER_DATA_GET_DATE =
			NAMESPACE.concat(".KEY_CARRIER_DATA_GET_DATE");

	/**
	 * Только для чтения. Время последней загрузки ограничений разметки пользователя
	 */
	private static final String KEY_USER_LAYOUT_RESTRICTIONS_LAST_GET_DATE =
			NAMESPACE.concat(".KEY_USER_LAYOUT_RESTRICTIONS_LAST_GET_DATE");

	/**
	 * Закрытая часть информации о пользователе. Ключ пользователя.
	 */
	private static final String KEY_USER_SDEK_KEY =
			NAMESPACE.concat(".KEY_USER_SDEK_KEY");

	/**
	 * Закрытая часть информации о пользователе. Хэш пароля пользователя.
	 */
	private static final String KEY_USER_PASSWORD_HASH =
			NAMESPACE.concat(".KEY_USER_PASSWORD_HASH");

	/**
	 * Закрытая часть информации о пользователе. Соль для хэша пароля пользователя.
	 */
	private static final String KEY_USER_PASSWORD_SALT =
			NAMESPACE.concat(".KEY_USER_PASSWORD_SALT");

	/**
	 * Закрытая часть информации о пользователе. Соль для локального мастер ключа.
	 */
	private static final String KEY_USER_MASTER_KEY_SALT =
			NAMESPACE.concat(".KEY_USER_MASTER_KEY_SALT");

	/**
	 * Строка с ограничениями разметки пользователя
	 */
	private static final String KEY_USER_LAYOUT_RESTRICTIONS =
			NAMESPACE.concat(".USER_LAYOUT_RESTRICTIONS");

	private final Context context;
	
	//реализация доступа к данным настроек хранилища
	private final SharedPreferences prefs;

	/**
	 * The file name is the package name plus "_itel", opened in private mode. Android hands back
	 * the same preferences object for the same name within a process, so each new instance is
	 * cheap and sees writes committed through any other.
	 */
	public ItelPreferences(Context context) {
		this.context = context;
		this.prefs = context.getSharedPreferences(
				context.getPackageName() + "_" + NAMESPACE, Context.MODE_PRIVATE);
	}

	/**
	 * Always builds a new instance; nothing is cached here.
	 */
	public static final ItelPreferences from(Context context) {
		return new ItelPreferences(context);
	}

	/**
	 * A stored host takes precedence; the string resource is only the fallback when the key is
	 * absent.
	 */
	public String getItelApiServerHost() {
        return prefs.getString(KEY_ITEL_API_SERVER_HOST,
                context.getString(R.string.itel_api_server_host));
    }

	/**
	 * Defaults to an empty string rather than null, so callers should test for emptiness.
	 */
	public String getGCMRegistrationId() {
		return prefs.getString(KEY_GCM_REGISTRATION_ID, "");
	}

	public String getApplicationVersion() {
		return prefs.getString(KEY_APPLICATION_VERSION, "");
	}

	/**
	 * The resource default is parsed on every call, even when a port is stored, because Java
	 * evaluates the argument first. A non-numeric resource value therefore throws
	 * NumberFormatException here.
	 */
	public int getItelApiServerPort() {
		return prefs.getInt(KEY_ITEL_API_SERVER_PORT,
				Integer.parseInt(context.getString(R.string.itel_api_server_port)));
	}

	/**
	 * The format resource receives the host and then the port, in that order. The port is passed
	 * as an int.
	 */
	public static String getItelApiEndpoint(Context context) {
		final ItelPreferences prefs = new ItelPreferences(context);
		return context.getString(
				R.string.itel_api_server_endpoint_fmt,
				prefs.getItelApiServerHost(),
				prefs.getItelApiServerPort());
	}
	
	/**
	 * Returns null when absent, unlike the GCM id and version getters, which return an empty
	 * string.
	 */
	public String getItelClientAppToken() {
		return prefs.getString(KEY_ITEL_CLIENT_APP_TOKEN, null);
	}

	/**
	 * -1 is the "no user" sentinel that isUserLoggedOn depends on. Storing -1 as a real id would
	 * read as logged out.
	 */
	public long getLoggedInUserId() {
		return prefs.getLong(KEY_LOGGED_IN_USER_ID, -1);
	}

	/**
	 * This depends only on the stored user id. It does not look at the client token.
	 */
	public boolean isUserLoggedOn() {
		return getLoggedInUserId() != -1;
	}
	
	public String getLoggedInUserLogin() {
        return prefs.getString(KEY_LOGGED_IN_USER_LOGIN, null);
    }

	/**
	 * Признак, регистрировалось ли приложение на бекенде
     */
	public boolean isRegisteredToBackend() {
		// Reads false until a value is written or after the key is cleared.
		return prefs.getBoolean(KEY_IS_REGISTERED_TO_BACKEND, false);
	}
	
	/**
	 * Returns null when the value was never stored or does not parse with the DateUtils default
	 * format. Parse errors are logged, not thrown. The setters write with the same format, so
	 * changing that format turns older stored values into null. The other date getters below
	 * follow this same contract.
	 */
	public Date getDictionaryDataLastSyncDate() {
		final String lastSyncDateString = prefs.getString(KEY_DICTIONARY_DATA_LAST_SYNC_DATE, null);
		Date result = null;
		
		if (lastSyncDateString != null) {
			try {
				result = DateUtils.getDefaultDateFormat().parse(lastSyncDateString);
			} catch (ParseException e) {
				log.e(e, "Failed to parse dictionary data last sync date");
			}
		}
		return result;
	}

	public Date getMetadataLastSyncDate() {
		final String lastSyncDateString = prefs.getString(KEY_METADATA_LAST_SYNC_DATE, null);
		Date result = null;

		if (lastSyncDateString != null) {
			try {
				result = DateUtils.getDefaultDateFormat().parse(lastSyncDateString);
			} catch (ParseException e) {
				log.e(e, "Failed to parse metadata last sync date");
			}
		}
		return result;
	}

	public Date getPhotoConfigurationLastSyncDate() {
		final String lastSyncDateString = prefs.getString(
				KEY_PHOTO_CONFIGURATION_METADATA_LAST_SYNC_DATE, null);
		Date result = null;

		if (lastSyncDateString != null) {
			try {
				result = DateUtils.getDefaultDateFormat().parse(lastSyncDateString);
			} catch (ParseException e) {
				log.e(e, "Failed to parse photo configuration metadata last sync date");
			}
		}
		return result;
	}

	/**
	 * Возвращает время синхронизации иск
	 * @return Date - время последней синхронизации иск
     */
	public Date getClaimsLastSyncDate() {
		final String lastSyncDateString = prefs.getString(
				KEY_CLAIMS_SYNC_DATE, null);
		Date result = null;

		if (lastSyncDateString != null) {
			try {
				result = DateUtils.getDefaultDateFormat().parse(lastSyncDateString);
			} catch (ParseException e) {
				log.e(e, "Failed to parse claims last sync date");
			}
		}
		return result;
	}

	/**
	 * Возвращает время последней загрузки данных по иск
     */
	public Date getClaimsLastGetDate() {
		final String lastGetDateString = prefs.getString(KEY_CLAIMS_GET_DATE, null);
		Date result = null;

		if (lastGetDateString != null) {
			try {
				result = DateUtils.getDefaultDateFormat().parse(lastGetDateString);
			} catch (ParseException e) {
				log.e(e, "Failed to parse claims last get date");
			}
		}
		return result;
	}

	/**
	 * Возвращает время последней загрузки данных по перевозчику
	 */
	public Date getCarrierDataLastGetDate() {
		final String lastGetDateString = prefs.getString(KEY_CARRIER_DATA_GET_DATE, null);
		Date result = null;

		if (lastGetDateString != null) {
			try {
				result = DateUtils.getDefaultDateFormat().parse(lastGetDateString);
			} catch (ParseException e) {
				log.e(e, "Failed to parse carrier last get date");
			}
		}
		return result;
	}

	public Date getUserLayoutRestrictionsLastGetDate() {
		final String lastGetDateString =
				prefs.getString(KEY_USER_LAYOUT_RESTRICTIONS_LAST_GET_DATE, null);
		Date result = null;

		if (lastGetDateString != null) {
			try {
				result = DateUtils.getDefaultDateFormat().parse(lastGetDateString);
			} catch (ParseException e) {
				log.e(e, "Failed to parse layout restrictions last get date");
			}
		}
		return result;
	}

	public String getUserSdekKey() {
		return prefs.getString(KEY_USER_SDEK_KEY, null);
	}

	public String getUserPasswordHash() {
		return prefs.getString(KEY_USER_PASSWORD_HASH, null);
	}

	public String getUserPasswordSalt() {
		return prefs.getString(KEY_USER_PASSWORD_SALT, null);
	}

	public String getUserMasterKeySalt() {
		return prefs.getString(KEY_USER_MASTER_KEY_SALT, null);
	}

	/**
	 * Выход пользователя: удаление токена приложения
     */
	public static void logout(Context context) {
		// Only the client token is removed. The user id, login and key material stay, so
		// isUserLoggedOn is unaffected.
		ItelPreferences prefs = new ItelPreferences(context);
		Editor editor = prefs.edit();
		editor.clearAppToken();
		// Writes to disk on the calling thread before returning.
		editor.commitSync();
	}

	/**
	 * Сохранение строки ограничений разметки пользователя; пустая строка удаляет сохранённое значение
	 */
	public static void saveUserLayoutRestrictions(Context context, String data) {
		ItelPreferences prefs = new ItelPreferences(context);
		Editor editor = prefs.edit();
		// data must not be null, since isEmpty is called on it directly. An empty string removes
		// the entry instead of storing it, and the getter then yields "" again.
		if(data.isEmpty()) {
			editor.clearUserLayoutRestrictions();
			// The clear methods return void and cannot be chained, so the commit is a separate
			// statement here.
			editor.commitSync();
		} else {
			editor.setUserLayoutRestrictions(data).commitSync();
		}
	}

	public String getUserLayoutRestrictions() {
		// An empty string when absent, matching how empty input is saved.
		return prefs.getString(KEY_USER_LAYOUT_RESTRICTIONS, "");
	}

	/**
	 * Общее удаление информации по пользователю:
	 * Очистка данных:
	 * Токен
	 * Айди регистрации GCM
	 * Версия приложения
	 * Признак регистрации на бекэнде
	 * Время последней загрузки данных по иск
	 * Время последней синхронизации данных по иск
	 * Время последней синхронизации словарков
	 * Время последней синхронизации Метаданных
	 * Время последней синхронизации метаданных конфигурации фото
	 * Айди пользователя
	 * Логин пользователя
	 * Ключ пользователя
	 * Хэш пароля пользователя
	 * Соль для хэша
	 * Информация об ограничениях по дизайну
	 *
	 * @param context Контекст приложения
     */
	public static void clearUserData(Context context) {
		// Every removal is queued on one editor and lands in a single commit. Other readers never
		// observe a half-cleared state.
		ItelPreferences prefs = new ItelPreferences(context);
		Editor e = prefs.edit();
		//Токен
		e.clearAppToken();
		//Айди регистрации GCM
		e.clearGCMRegistrationId();
		//Версия приложения
		e.clearApplicationVersion();
		//Признак регистрации на бекэнде
		e.clearRegistrationToBackend();
		//Время последней загрузки данных по иск
		e.clearClaimsLastGetDate();
		//Время последней синхронизации данных по иск
		e.clearClaimsLastSyncDate();
		//Время последней синхронизации словарков
		e.clearDictionaryDataLastSyncDate();
		//Время последней синхронизации Метаданных
		e.clearMetadataLastSyncDate();
		//Время последней синхронизации метаданных конфигурации фото
		e.clearPhotoConfigurationMetadataLastSyncDate();
		//Айди пользователя
		e.clearLoggedInUserId();
		//Логин пользователя
		e.clearLoggedInUserLogin();
		//Ключ пользователя
		e.clearLoggedInUserSdekKey();
		//Хэш пароля пользователя
		e.clearLoggedInUserPasswordHash();
		//Соль для хэша
		e.clearLoggedInUserPasswordSalt();
		//Соль для локального мастер ключа
		e.editor.remove(KEY_USER_MASTER_KEY_SALT);
		//Информация об ограничениях по дизайну
		e.clearUserLayoutRestrictions();
		//Время последней загрузки ограничений разметки пользователя
		e.editor.remove(KEY_USER_LAYOUT_RESTRICTIONS_LAST_GET_DATE);
		//Время последней загрузки данных по перевозчику
		e.editor.remove(KEY_CARRIER_DATA_GET_DATE);
		//Сохранение изменений
		e.commitSync();
	}

	/**
	 * Each call wraps a fresh platform editor. Nothing queued on it becomes visible until
	 * commitSync or applyAsync is called.
	 */
	public Editor edit() {
		return new Editor(this);
	}
	
	/**
	 * Buffers changes to the preferences file. Setters return this for chaining, while the clear
	 * methods return void. Changes made through one Editor are discarded unless that same Editor
	 * is committed or applied.
	 */
	public static final class Editor {

		private final SharedPreferences.Editor editor;

		/**
		 * Private, so an Editor can only be obtained through ItelPreferences.edit.
		 */
		private Editor(ItelPreferences prefs) {
			this.editor = prefs.prefs.edit();
		}

		public void clearUserLayoutRestrictions() {
			editor.remove(KEY_USER_LAYOUT_RESTRICTIONS);
		}

		public Editor setUserLayoutRestrictions(String data) {
			editor.putString(KEY_USER_LAYOUT_RESTRICTIONS, data);
			return this;
		}

		public void clearGCMRegistrationId() {
			editor.remove(KEY_GCM_REGISTRATION_ID);
		}

		public Editor setGCMRegistrationId(String registrationId) {
			editor.putString(KEY_GCM_REGISTRATION_ID, registrationId);
			return this;
		}

		public void clearApplicationVersion() {
			editor.remove(KEY_APPLICATION_VERSION);
		}

		public Editor setApplicationVersion(String appVersion) {
			editor.putString(KEY_APPLICATION_VERSION, appVersion);
			return this;
		}

		public Editor setRegistationToBackend(boolean isRegistered) {
			editor.putBoolean(KEY_IS_REGISTERED_TO_BACKEND, isRegistered);
			return this;
		}

        public void clearRegistrationToBackend() {
            // After removal, isRegisteredToBackend reads false, the same as storing false.
            editor.remove(KEY_IS_REGISTERED_TO_BACKEND);
        }

        public Editor setItelClientAppToken(String token) {
			editor.putString(KEY_ITEL_CLIENT_APP_TOKEN, token);
			return this;
		}

		/**
		 * Any value other than -1 makes isUserLoggedOn return true.
		 */
		public Editor setLoggedInUserId(long userId) {
			editor.putLong(KEY_LOGGED_IN_USER_ID, userId);
			return this;
		}

		public Editor setLoggedInUserLogin(String login) {
			editor.putString(KEY_LOGGED_IN_USER_LOGIN, login);
			return this;
		}

		public Editor setDictionaryDataLastSyncDate(Date date) {
			// Stored as formatted text, not as a long, so it must be read back with the same
			// DateUtils format.
			editor.putString(KEY_DICTIONARY_DATA_LAST_SYNC_DATE,
					DateUtils.getDefaultDateFormat().format(date));
			return this;
		}

		public Editor setMetadataLastSyncDate(Date date) {
			editor.putString(KEY_METADATA_LAST_SYNC_DATE,
					DateUtils.getDefaultDateFormat().format(date));
			return this;
		}

		public Editor setPhotoConfigurationMetadataLastSyncDate(Date date) {
			editor.putString(KEY_PHOTO_CONFIGURATION_METADATA_LAST_SYNC_DATE,
					DateUtils.getDefaultDateFormat().format(date));
			return this;
		}

		/**
		 * Сохраняет в настройках время последней синхронизации иск
		 * @param date - время синхронизации иск
         */
		public Editor setClaimsLastSyncDate(Date date) {
			editor.putString(KEY_CLAIMS_SYNC_DATE,
					DateUtils.getDefaultDateFormat().format(date));
			return this;
		}

		/**
		 * Сохраняет в настройках время последней загрузки данных по иск
		 * @param date - время последней загрузки
         */
		public Editor setClaimsLastGetDate(Date date) {
			editor.putString(KEY_CLAIMS_GET_DATE,
					DateUtils.getDefaultDateFormat().format(date));
			return this;
		}

		/**
		 * Сохраняет в настройках время последней загрузки данных по перевозчику
		 * @param date - время последней загрузки
		 */
		public Editor setCarrierDataLastGetDate(Date date) {
			editor.putString(KEY_CARRIER_DATA_GET_DATE,
					DateUtils.getDefaultDateFormat().format(date));
			return this;
		}

		public Editor setUserLayoutRestrictionsLastGetDate(Date date) {
			editor.putString(KEY_USER_LAYOUT_RESTRICTIONS_LAST_GET_DATE,
					DateUtils.getDefaultDateFormat().format(date));
			return this;
		}

		/**
		 * Сохранение ключа пользователя
		 * @param sdekKey ключ
		 */
		public Editor setUserSdekKey(String sdekKey) {
			editor.putString(KEY_USER_SDEK_KEY, sdekKey);
			return this;
		}

		/**
		 * Сохранение хэша пароля пользователя
		 * @param pass хэш пароля
		 */
		public Editor setUserPasswordHash(String pass) {
			editor.putString(KEY_USER_PASSWORD_HASH, pass);
			return this;
		}

		/**
		 * Соль для хэша пароля.
		 * @param salt Строка с солью.
		 */
		public Editor setUserPasswordSalt(String salt) {
			editor.putString(KEY_USER_PASSWORD_SALT, salt);
			return this;
		}

		/**
		 * Соль для локального мастер ключа.
		 * @param saltMaster String представление соли.
		 */
		public Editor setUserMasterKeySalt(String saltMaster) {
			editor.putString(KEY_USER_MASTER_KEY_SALT, saltMaster);
			return this;
		}

		public void clearAppToken() {
			editor.remove(KEY_ITEL_CLIENT_APP_TOKEN);
		}

		public void clearDictionaryDataLastSyncDate() {
			editor.remove(KEY_DICTIONARY_DATA_LAST_SYNC_DATE);
		}

		public void clearMetadataLastSyncDate() {
			editor.remove(KEY_METADATA_LAST_SYNC_DATE);
		}

		public void clearPhotoConfigurationMetadataLastSyncDate() {
			editor.remove(KEY_PHOTO_CONFIGURATION_METADATA_LAST_SYNC_DATE);
		}

		public void clearClaimsLastGetDate() {
			editor.remove(KEY_CLAIMS_GET_DATE);
		}

		public void clearClaimsLastSyncDate() {
			editor.remove(KEY_CLAIMS_SYNC_DATE);
		}

		public void clearLoggedInUserId() {
			editor.remove(KEY_LOGGED_IN_USER_ID);
		}

		public void clearLoggedInUserLogin() {
			editor.remove(KEY_LOGGED_IN_USER_LOGIN);
		}

		public void clearLoggedInUserSdekKey() {
			editor.remove(KEY_USER_SDEK_KEY);
		}

		public void clearLoggedInUserPasswordHash() {
			editor.remove(KEY_USER_PASSWORD_HASH);
		}

		public void clearLoggedInUserPasswordSalt() {
			editor.remove(KEY_USER_PASSWORD_SALT);
		}

		/**
		 * Writes synchronously and returns false if the write fails. It blocks the calling thread
		 * for the disk write.
		 */
		public boolean commitSync() {
			return editor.commit();
		}
		
		public void applyAsync() {
			// Updates the in-memory values at once and writes to disk in the background. No
			// success result is reported.
			editor.apply();
		}
	}
}
