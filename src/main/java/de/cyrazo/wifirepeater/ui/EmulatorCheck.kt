/*
 * Reports an emulator when the hardware is goldfish and the build fingerprint contains generic or
 * unknown.
 */
package de.cyrazo.wifirepeater.ui

internal object EmulatorCheck : () -> Boolean {
    override fun invoke(): Boolean {
        return ("goldfish" == android.os.Build.HARDWARE && arrayOf("generic", "unknown").any {
            android.os.Build.FINGERPRINT.contains(
                it
            )
        })
    }


}
