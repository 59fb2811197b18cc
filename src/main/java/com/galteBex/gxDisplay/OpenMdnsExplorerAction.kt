/*
 * Opens the MdnsExplorer screen, passing the given serial and IP as filter extras.
 */
package com.galteBex.gxDisplay

import android.content.Intent

class OpenMdnsExplorerAction(
    private val activity: MainActivity,
    private val cerboSerial: String,
    private val cerboIp: String,
) : () -> Unit {
    override fun invoke() {
        val intent = Intent(activity, MdnsExplorer::class.java)
        intent.putExtra("serialFilter", cerboSerial)
        intent.putExtra("ipFilter", cerboIp)
        // Launched through the activity's startForResult rather than startActivity.
        activity.startForResult.launch(intent)
    }
}
