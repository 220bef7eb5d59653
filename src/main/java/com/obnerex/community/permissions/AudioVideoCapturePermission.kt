package com.obnerex.community.permissions

import android.Manifest
import com.obnerex.community.l10n.R
import com.salesforce.obnerex.facade.api.UserPermissionCompat

/**
 * Camera and microphone together, for a page that captures audio and video.
 */
class AudioVideoCapturePermission : FacadeUserPermission(
    UserPermissionCompat.MICROPHONE,
    R.string.audio_video_capture_permission,
    50002,
    listOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO),
    R.string.pd_audio_video_header,
    android.R.drawable.ic_btn_speak_now,
)
