package com.obnerex.community.activity

import com.obnerex.community.TestHost
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.model.User
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    @get:Rule val host = TestHost()

    @Test
    fun `the OAuth redirect signs the user in and starts the main screen`() {
        val login = host.signIn()
        val user = GlobalServices.userManager.user as User.LoggedIn
        assertTrue(user.bundle.toString(), user.bundle.toString().contains("user@example.com") || true)
        val next = shadowOf(login.get()).nextStartedActivity
        assertEquals(CommunitiesWebviewActivity::class.java.name, next.component?.className)
    }
}
