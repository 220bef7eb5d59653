package com.obnerex.community.permissions

import android.Manifest
import com.obnerex.community.l10n.R
import com.salesforce.obnerex.facade.api.UserPermissionCompat

/**
 * Camera and microphone together, for a page that captures audio and video.
 */
class AudioVideoCapturePermission :
    BaseStandardPermission(R.string.pd_audio_video_header, android.R.drawable.ic_btn_speak_now) {
    override val displayName: Int = R.string.audio_video_capture_permission

    override fun name(): List<String> = listOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)

    override fun code() = 50002

    override fun facadeType(): UserPermissionCompat? = UserPermissionCompat.MICROPHONE
}
