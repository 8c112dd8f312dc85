/*
 * Builds each of the app's ViewModels from the stores handed to the factory plus repositories the
 * factory owns. `create` picks a constructor by exact class match, passes in the objects that
 * ViewModel needs and rejects any other class. Because the repositories live in the factory's
 * fields, ViewModels made by the same factory instance receive the same repository objects.
 */
package com.solribex.sped

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import com.solribex.sped.auth.AuthRepository
import com.solribex.sped.auth.AuthViewModel
import com.solribex.sped.data.NotificationPrefsStore
import com.solribex.sped.data.PttPrefsStore
import com.solribex.sped.data.PttRepository
import com.solribex.sped.data.ScheduleRepository
import com.solribex.sped.data.SecurityPrefsStore
import com.solribex.sped.data.SessionStore
import com.solribex.sped.proposal.ProposalViewModel
import com.solribex.sped.schedule.ScheduleViewModel
import com.solribex.sped.settings.NotificationSettingsViewModel
import com.solribex.sped.talk.TalkViewModel
import java.io.File

/**
 * Hand-rolled factory for the app's five ViewModels. Shared repositories are
 * constructed once here and reused.
 */
@Suppress("UNCHECKED_CAST")
class AppViewModelFactory(
    private val sessionStore: SessionStore,
    private val notificationPrefsStore: NotificationPrefsStore,
    private val securityPrefsStore: SecurityPrefsStore,
    private val pttPrefsStore: PttPrefsStore,
    private val cacheDir: File,
) : ViewModelProvider.Factory {
    /**
     * This one instance goes to four ViewModels (auth, proposal, notification settings and talk);
     * ScheduleRepository goes to three and PttRepository to one.
     */
    private val authRepository = AuthRepository()
    private val scheduleRepository = ScheduleRepository()
    private val pttRepository = PttRepository()

    override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
        // The when compares Class objects by equality, so a subclass of a listed ViewModel is not
        // matched and falls through to the exception.
        val vm: ViewModel = when (modelClass) {
            AuthViewModel::class.java ->
                AuthViewModel(authRepository, sessionStore, notificationPrefsStore)
            ScheduleViewModel::class.java ->
                ScheduleViewModel(scheduleRepository, sessionStore)
            ProposalViewModel::class.java ->
                ProposalViewModel(scheduleRepository, authRepository, sessionStore)
            NotificationSettingsViewModel::class.java ->
                NotificationSettingsViewModel(
                    notificationPrefsStore, securityPrefsStore,
                    sessionStore, authRepository, scheduleRepository,
                )
            TalkViewModel::class.java ->
                TalkViewModel(
                    pttRepository, pttPrefsStore, notificationPrefsStore,
                    sessionStore, authRepository, cacheDir,
                )
            else -> throw IllegalArgumentException("Unknown ViewModel: $modelClass")
        }
        // The unchecked cast holds because each branch constructs exactly the class it matched.
        return vm as T
    }
}
