/*
 * Extension functions and top-level helpers on the Android Context gather device, package and
 * display facts, read assets, certificates and metadata, and switch the stored environment through
 * default shared preferences. createExecutionContext draws on most of them: it installs the
 * Android log implementation, reads the package version, display metrics and build fields, and
 * builds a cleaned user-agent string. It then passes these, with the stored environment,
 * deviceId() and the signature hash, into an ExecutionContext. System properties are read by
 * reflection, with the class and method cached in top-level variables that initializeMethod fills
 * on first use.
 */
package com.fennevik.common.android

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Environment
import android.provider.Settings
import android.util.Base64
import android.util.DisplayMetrics
import android.view.WindowManager
import android.widget.Toast
import androidx.preference.PreferenceManager
import com.fennevik.common.context.DeviceType
import com.fennevik.common.context.ExecutionContext
import com.fennevik.common.context.ScreenSize
import com.fennevik.common.context.platform
import com.fennevik.common.encryption.SqoolCrypter
import com.fennevik.common.encryption.SslCrypter
import com.fennevik.common.log.Log
import com.fennevik.common.utils.tryOrNull
import okio.ByteString.Companion.encodeUtf8
import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.lang.reflect.Method
import java.math.BigInteger
import java.net.InetAddress
import java.net.UnknownHostException
import java.nio.ByteOrder
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import java.util.logging.Level
import java.util.logging.Logger

/**
 * System property name passed to getSystemProperty to read the OS release shown in the user agent.
 */
const val OS_RELEASE = "ro.build.version.release"
const val PREFS_BASE_URL_KEY = "com.fennevik.sqool.base_url"
/**
 * Shared-preferences key for the selected environment; currentEnvironment and
 * createExecutionContext read it and changeEnvironment writes it.
 */
const val PREFS_ENV_KEY = "com.fennevik.sqool.environment"
/**
 * Cached reflection handles for android.os.SystemProperties and its get(String) method; they stay
 * null until initializeMethod succeeds.
 */
private var systemPropertiesClass : Class<*>? = null
private var getMethod : Method? = null
/**
 * Resolved once, when these top-level values are first initialised, from the external storage
 * root; the install directory sits beneath it.
 */
val yinDirectory : File = Environment.getExternalStorageDirectory().resolve(".yin")
val yinInstallDirectory : File = File(yinDirectory, "install")

// Logs through the logger of the calling class, only when the level is enabled
private inline fun log(level : Level, throwable : Throwable? = null, message : () -> String) {
    // The global level is checked first so the message lambda is not run when logging is off; the
    // per-tag logger is checked again before logp.
    if (Logger.getGlobal().isLoggable(level)) {
        val data = Log.getLogData(3)
        tryOrNull { Logger.getLogger(data.tag) }
            ?.takeIf { it.isLoggable(level) }
            ?.logp(level, data.className, data.toString(), message(), throwable)
    }
}

fun Context.getIconForIntent(intent : Intent) : Drawable? =
    try {
        val packageManager = packageManager
        // Only the first matching activity supplies the icon; an empty match list or any exception
        // gives null.
        val installers = packageManager.queryIntentActivities(intent, 0)
        if (installers.isNotEmpty()) {
            installers[0].loadIcon(packageManager)
        } else null
    } catch (e : Exception) {
        null
    }

fun Context.isTablet() : Boolean {
    // The flag comes from a boolean resource, so the answer follows whichever resource qualifiers
    // the system selects for the current configuration.
    return resources.getBoolean(R.bool.is_tablet)
}

private fun Context.isInstalledFromStore(): Boolean {
    // A null installer name returns false; otherwise the installer must be one of ALLOWED_STORES.
    val installer = packageManager.getInstallerPackageName (packageName)
    return installer != null && installer in ALLOWED_STORES
}

fun Context.getStringResourceByName(aString : String) : String {
    val resId = resources.getIdentifier(aString, "string", packageName)
    // getIdentifier returns 0 when no string resource has that name, so the name itself comes
    // back, e.g. "missing_key" is returned unchanged.
    return if (resId == 0) aString else getString(resId)
}

fun Context.actionFromPackageName(packageName: String) : String? {
    val launchIntent = packageManager.getLaunchIntentForPackage(packageName)
    // Builds an intent URI string from the launch intent, with flags in hexadecimal, so flags
    // 0x10000000 give launchFlags=10000000; null when the package has no launch intent.
    return launchIntent?.let {
        "#Intent;" +
            "action=${it.action};" +
            "category=${Intent.CATEGORY_LAUNCHER};" +
            "launchFlags=${String.format("%x", it.flags)};" +
            "component=${it.component!!.flattenToString()};" +
            "end"
    }
}

val Context.currentEnvironment: String
    get() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        // When no environment is stored, "selbenor_prod" is used.
        var env = prefs.getString(PREFS_ENV_KEY, null) ?: "selbenor_prod"

        prefs.registerOnSharedPreferenceChangeListener { prefs, key ->
            if (key == PREFS_ENV_KEY) {
                env = prefs?.getString(PREFS_ENV_KEY, null) ?: "selbenor_prod"
            }
        }
        return env
    }

fun Context.changeEnvironment(newEnvironment: String): Boolean {

    // Writes only when the value differs, so true means the environment actually changed; apply()
    // stores the value asynchronously.
    if (currentEnvironment != newEnvironment) {
        PreferenceManager
            .getDefaultSharedPreferences(this)
            .edit()
            .putString(PREFS_ENV_KEY, newEnvironment)
            .apply()
        return true
    }

    return false

}

fun Context.getIconForMimeType(mimeType : String) : Drawable? {
    // An implicit VIEW intent carrying only a MIME type lets getIconForIntent pick the first app
    // able to open that type.
    val intent = Intent(Intent.ACTION_VIEW)
    intent.type = mimeType
    return getIconForIntent(intent)
}

fun Context.getMetaData(name : String) : Any? {
    try {
        val info = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
        // Returns the bundle entry directly, which is null when the key is absent; a missing
        // bundle is logged at FINE and falls through to null.
        info.metaData?.let { metaData -> return metaData[name] }
            ?: log(Level.FINE) { "getMetaData(): metaData is null. Unable to get meta data for $name" }
    } catch (e : PackageManager.NameNotFoundException) {
        log(Level.SEVERE, e) { "getMetaData(): Error while retrieving activity metadata" }
    }
    return null
}

fun Context.error(context : Context, e : Throwable? = null) {
    // A non-null throwable is always logged; only LocalizedMessageException shows its own message,
    // while any other or null error shows the generic technical string.
    if (e != null) Log.log(android.util.Log.ERROR, e)
    if (e is LocalizedMessageException) {
        Toast.makeText(context, e.message, Toast.LENGTH_LONG).show()
    } else {
        Toast.makeText(context, R.string.fennevik_common_error_technical, Toast.LENGTH_SHORT).show()
    }
}

private var runningTestState : AtomicBoolean? = null
@Synchronized
fun isRunningTest() : Boolean {
    // Probes once for the Espresso class and caches the outcome; @Synchronized stops concurrent
    // first calls from probing twice.
    if (runningTestState == null) {
        val isInTest = try {
            Class.forName("android.support.test.espresso.Espresso")
            true
        } catch (e: ClassNotFoundException) {
            false
        }
        runningTestState = AtomicBoolean(isInTest)
    }
    return runningTestState!!.get()
}

private fun initializeMethod() {
    // Skips the lookup when both handles are cached; if either lookup fails, getMethod stays null
    // and the next call tries again.
    if (systemPropertiesClass != null && getMethod != null) return
    try {
        systemPropertiesClass = Class.forName("android.os.SystemProperties")
        getMethod = systemPropertiesClass!!.getMethod("get", String::class.java)
    } catch (e : Exception) {
        log(Level.SEVERE) { "initializeMethod(): Won't be able to retrieve system properties" }
    }
}

fun getSystemProperty(name : String) : String? {
    initializeMethod()
    // Both handles must be present, otherwise null is returned without an attempt; the get method
    // is static, so invoke ignores the class passed as receiver.
    return systemPropertiesClass?.let { getMethod?.let {
        try {
            return it.invoke(systemPropertiesClass, name) as String
        } catch (e: Exception) {
            log(Level.SEVERE) { "getSystemProperty(): Error while retrieving peoperty $name" }
        }
        return null
    } }
}

/**
 * Adding 0.5 before truncation rounds to nearest: at density 2.625, 100 px gives 38.095 + 0.5 =
 * 38.595, so 38 dp.
 */
fun pxToDp(px : Int) : Int = (px / Resources.getSystem().displayMetrics.density + 0.5f).toInt()

/**
 * Same rounding in the other direction: 10 dp at density 2.625 gives 26.25 + 0.5 = 26.75, so 26
 * px.
 */
fun dpToPx(px : Int) : Int = (px * Resources.getSystem().displayMetrics.density + 0.5f).toInt()

@Suppress("DEPRECATION")
fun displayInformation(dm : DisplayMetrics) : String =
    String.format(
        Locale.US,
        "dimension=%dx%d,density=%.2fx%.2f,scale=%.2fx%.2f",
        dm.widthPixels,
        dm.heightPixels,
        dm.xdpi,
        dm.ydpi,
        dm.density,
        dm.scaledDensity
    )

@Suppress("DEPRECATION")
val Context.platformSignatureHashCode : String
    get() {
        try {
            // Hashes the character form of the last signature with MD5 and returns lowercase hex;
            // returns an empty string when signatures are null or the package lookup fails.
            val signatures = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures
            if (signatures != null)
                return signatures.last().toCharsString().encodeUtf8().md5().hex()
        } catch (e : PackageManager.NameNotFoundException) {
            log(Level.SEVERE, e) { "Error while getting platform hashcode" }
        }
        return ""
    }

val Context.sqoolApplication : String
    get() = packageName.replace("com\\.\\w+\\.".toRegex(), "")

@Suppress("DEPRECATION")
fun Context.createExecutionContext() : ExecutionContext {
    // Installs the Android log implementation only when another one is in place, so repeated calls
    // keep the existing instance.
    if (Log.sqoolLogImplementation !is AndroidLogImplementation)
        Log.sqoolLogImplementation = AndroidLogImplementation(this)
    val packageName = packageName
    // Defaults stand in when package info cannot be read; a null versionName also keeps "1.0".
    var versionName = "1.0"
    var versionCode = 1
    try {
        val packageInfo = packageManager.getPackageInfo(packageName, 0)
        versionName = packageInfo.versionName ?: versionName
        versionCode = packageInfo.versionCode
    } catch (e : PackageManager.NameNotFoundException) {
        log(Level.FINER) { "createExecutionContext(): Cannot retrieve package information" }
    }
    val metrics = DisplayMetrics()
    (getSystemService(Context.WINDOW_SERVICE) as WindowManager)
        .defaultDisplay
        .getMetrics(metrics)
    val brand = Build.BRAND
    val manufacturer = Build.MANUFACTURER
    val model = Build.MODEL
    val osRelease = getSystemProperty(OS_RELEASE)
    val type = if (isTablet()) DeviceType.Tablet else DeviceType.Smartphone
    // Characters outside ASCII become X and spaces become +, so a model "Pixel 7" appears as
    // "Pixel+7".
    val userAgent = ("$packageName($versionName-$versionCode)/$manufacturer($brand)/$model" +
        "/Android:${Build.VERSION.SDK_INT}($osRelease)/$type(${displayInformation(metrics)})")
        .replace("[^\\p{ASCII}]".toRegex(), "X")
        .replace(' ', '+')
    log(Level.FINE) { "getUserAgentString(): User agent string is $userAgent" }
    isInstalledFromStore()
    // Reads the environment directly with the same default as currentEnvironment rather than
    // through that getter.
    val environment = PreferenceManager.getDefaultSharedPreferences(this).getString(PREFS_ENV_KEY, null)
        ?: "selbenor_prod"
    // Read once into a local because the getter queries PackageManager and hashes on each access;
    // the value feeds both the hash field and platform.
    val platformSignatureHashCode = platformSignatureHashCode
    // Arguments are positional, so their order must match the ExecutionContext constructor.
    return ExecutionContext(
        packageName,
        versionName,
        versionCode,
        filesDir,
        cacheDir,
        Environment.getExternalStorageDirectory() ?: File("/mnt/sdcard"),
        userAgent,
        true,
        environment,
        deviceId(),
        model,
        platformSignatureHashCode,
        type,
        ScreenSize(
            metrics.widthPixels,
            metrics.heightPixels
        ),
        platformSignatureHashCode.platform,
        SslCrypter(String(SqoolCrypter().secretKeySpec.encoded)),
        "http://www.gstatic.com",
        "Android"
    )
}

val WifiInfo.netAddress : InetAddress?
    get() {
        try {
            // On little-endian hosts the int is byte-reversed so the first octet becomes most
            // significant for BigInteger; getByAddress throws UnknownHostException unless the
            // array is 4 or 16 bytes, which is logged and returns null.
            return InetAddress.getByAddress(
                BigInteger.valueOf(
                    ipAddress.let {
                        if (ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN) Integer.reverseBytes(
                            it
                        ) else it
                    }.toLong()
                ).toByteArray()
            )
        } catch (e: UnknownHostException) {
            log(Level.SEVERE, e) { "Unable to get machine IP address" }
            return null
        }
    }

val Context.netAddress : InetAddress?
    get() {
        // Null when the Wi-Fi service cannot be obtained; otherwise the address of the current
        // connection.
        tryOrNull { applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager }?.let {
            return it.connectionInfo.netAddress
        }
        return null
    }

fun Context.loadAssetsFile(inFile: String): String {
    var tContents = ""

    // An IOException while opening or reading is swallowed, leaving the empty string as the
    // result.
    try {
        val stream = assets.open(inFile)

        val size = stream.available()
        val buffer = ByteArray(size)
        stream.read(buffer)
        stream.close()
        tContents = String(buffer)
    } catch (e: IOException) {
    }

    return tContents
}

fun Context.getAssetCertificate(certificatePath: String): X509Certificate =
    ByteArrayInputStream(loadAssetsFile(certificatePath)
        .replace("-----BEGIN CERTIFICATE-----", "")
        .replace("-----END CERTIFICATE-----", "")
        .replace("\n", "")
        .toByteArray()
        .let { Base64.decode(it, 0) }).let {
        CertificateFactory.getInstance("X.509").generateCertificate(it) as X509Certificate
    }

val Context.removalMediaDirectory : File?
    get() = getExternalFilesDirs(null).let {
        // Takes the first app-specific external files directory that sits on removable storage;
        // entries may be null for volumes that are not available.
        var possibleDir = it.firstOrNull { dir -> dir != null && Environment.isExternalStorageRemovable(dir) }
        if (possibleDir != null) {
            // Climb up while the parent is still on the removable storage
            while (try {
                    // Any throw, including for a null or unknown parent, ends the climb, so the
                    // result is the highest ancestor still reported as removable.
                    Environment.isExternalStorageRemovable(possibleDir!!.parentFile)
                } catch (e: Throwable) {
                    false
                })
                possibleDir = possibleDir!!.parentFile!!
            possibleDir
        } else null
    }

/**
 * Installer package names that isInstalledFromStore accepts.
 */
val ALLOWED_STORES = arrayOf("com.google.android.feedback",
                             "com.android.vending",
                             "com.amazon.venezia")

fun Context.launchApplication(packageName : String) : Boolean {
    // Starts the package's launcher activity and returns true; returns false when the package has
    // no launch intent.
    packageManager.getLaunchIntentForPackage(packageName)?.let {
        startActivity(it)
        return true
    }
    return false
}

@Suppress("DEPRECATION")
fun Context.deviceId(): String {
    val serial : String?
    try {
        // From API 26 getSerial needs phone-state permission and throws SecurityException without
        // it; then ANDROID_ID is used, or "robolectric" when that is null.
        serial = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            Build.getSerial()
        else
            Build.SERIAL
    } catch (e: SecurityException) {
        return Settings.Secure.getString(
            contentResolver,
            Settings.Secure.ANDROID_ID
        ) ?: "robolectric"
    }
    return serial!!
}

/**
 * The helpers above in the form their callers use: named on ContextUtils, the context first.
 */
object ContextUtils {
    fun deviceId(context: Context) = context.deviceId()
    /**
     * Returns the shared top-level File, the same for every caller and context.
     */
    fun getYinInstallDirectory() = yinInstallDirectory
    fun getRemovalMediaDirectory(context: Context) = context.removalMediaDirectory
    fun getCurrentEnvironment(context: Context) = context.currentEnvironment
    fun changeEnvironment(context: Context, newEnvironment: String) = context.changeEnvironment(newEnvironment)
    fun loadAssetsFile(context: Context, inFile: String) = context.loadAssetsFile(inFile)
    fun getAssetCertificate(context: Context, certificatePath: String) = context.getAssetCertificate(certificatePath)
    fun launchApplication(context: Context, packageName: String) = context.launchApplication(packageName)
    fun actionFromPackageName(context: Context, packageName: String) = context.actionFromPackageName(packageName)
}
