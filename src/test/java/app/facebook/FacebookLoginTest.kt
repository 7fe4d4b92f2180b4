/*
 * Runs FacebookLogin.login against stubbed Graph answers and checks what the host's Facebook
 * callbacks receive and what is stored in prefs. setUp installs a current access token, a profile
 * answer and a null avatar answer. Each test may override these before calling loginEndsWith. That
 * helper starts the login, feeds LoginManager's request code back through
 * AdContext.onActivityResult and runs the main looper so the Graph callbacks complete.
 */
package app.facebook

import android.app.Activity
import android.content.Intent
import android.os.Looper
import ads.AdContext
import app.analytics.AdPrefs
import app.analytics.InfoJsonMapper
import com.example.ad_lib.sdk.bean.FaceBookInfo
import com.facebook.AccessToken
import com.facebook.GraphRequest
import com.facebook.login.LoginManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testsupport.Sdk

@RunWith(RobolectricTestRunner::class)
class FacebookLoginTest {

    private val host = Sdk.Host()
    private lateinit var activity: Activity

    // Every JSON key FacebookLogin reads is hidden (""): id and name are both the "" value, the profile's own
    // picture url sits at ""/""/"", and the avatar answer's url at ""/"".
    private val profile = JSONObject().put("", JSONObject().put("", JSONObject().put("", "https://pic/small")))
    /**
     * The id is read from the profile the same way the login reads it, and the avatar path is
     * built from it.
     */
    private val id = profile.optString("")
    private val avatarPath = "/$id"

    @Before
    fun setUp() {
        Sdk.pastLicenceCheck()
        Sdk.set(AdContext, "callback", host.callback)
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        AccessToken.setCurrentAccessToken(AccessToken("token", "user"))
        GraphRequest.setAnswer(GraphRequest.ME_PATH, profile)
        // By default the avatar request gets no answer, so the profile's own picture is used.
        GraphRequest.setAnswer(avatarPath, null)
    }

    private fun loginEndsWith(resultCode: Int) {
        FacebookLogin.login(activity)
        AdContext.onActivityResult(LoginManager.REQUEST_CODE, resultCode, null)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun loginGivesProfileAndAvatarToHostAndStoresIt() {
        GraphRequest.setAnswer(avatarPath, JSONObject().put("", JSONObject().put("", "https://pic/large")))
        loginEndsWith(Activity.RESULT_OK)
        // The avatar's large url replaces the profile's small one, and the stored copy, read back
        // through InfoJsonMapper, equals what the host received.
        val info = FaceBookInfo(id, id, "https://pic/large")
        assertEquals(listOf("onFbSuccess($info)"), host.calls)
        assertEquals(info, InfoJsonMapper.fromJson(AdPrefs.prefs.getString("", null), FaceBookInfo::class.java))
    }

    @Test
    fun failedAvatarRequestStillReportsTheProfileWithItsOwnPicture() {
        loginEndsWith(Activity.RESULT_OK)
        // A null avatar answer and one without the url both fall back to the profile's own
        // picture.
        GraphRequest.setAnswer(avatarPath, JSONObject().put("other", 1))
        loginEndsWith(Activity.RESULT_OK)
        val info = FaceBookInfo(id, id, "https://pic/small")
        assertEquals(listOf("onFbSuccess($info)", "onFbSuccess($info)"), host.calls)
        assertEquals(info, InfoJsonMapper.fromJson(AdPrefs.prefs.getString("", null), FaceBookInfo::class.java))
    }

    @Test
    fun aProfileWithoutItsPictureStillReachesTheHost() {
        // A profile holding only a plain string gives that string as id and name and an empty
        // picture url.
        GraphRequest.setAnswer(GraphRequest.ME_PATH, JSONObject().put("", "plain"))
        GraphRequest.setAnswer("/plain", null)
        loginEndsWith(Activity.RESULT_OK)
        assertEquals(listOf("onFbSuccess(${FaceBookInfo("plain", "plain", "")})"), host.calls)
    }

    @Test
    fun cancelGivesOnFbCancelErrorOnFbErrorAndAFailedProfileRequestReportsNothing() {
        loginEndsWith(Activity.RESULT_CANCELED)
        FacebookLogin.login(activity)
        // A result carrying an error extra is reported at once as onFbError, with no looper run
        // needed.
        AdContext.onActivityResult(LoginManager.REQUEST_CODE, Activity.RESULT_OK, Intent().putExtra("error", "denied"))
        assertEquals(listOf("onFbCancel()", "onFbError(denied)"), host.calls)
        // With no profile answer the login reports nothing, so the host list stays at the two
        // earlier calls.
        GraphRequest.setAnswer(GraphRequest.ME_PATH, null)
        loginEndsWith(Activity.RESULT_OK)
        assertEquals(listOf("onFbCancel()", "onFbError(denied)"), host.calls)
    }
}
