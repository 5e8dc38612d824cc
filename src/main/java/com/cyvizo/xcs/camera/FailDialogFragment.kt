package com.cyvizo.xcs.camera

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.navigation.Navigation
import com.cyvizo.xcs.R
import com.cyvizo.xcs.util.LanguageUtil

/**
 * Shown by the correction page when the photo could not be corrected: the user goes back to the
 * camera to shoot again.
 */
class FailDialogFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        isCancelable = false
        return AlertDialog.Builder(requireContext())
            .setTitle(LanguageUtil.getLanguageString("app_v2_2.calibration_failed"))
            .setMessage(LanguageUtil.getLanguageString("app_v2_2.photo_parallel_baseplate"))
            .setPositiveButton(LanguageUtil.getLanguageString("app_v2_2.reshoot")) { _, _ ->
                Navigation.findNavController(requireActivity(), R.id.fragment_container).navigateUp()
            }
            .create()
    }
}
