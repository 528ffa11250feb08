/*
 * Holds one Wi-Fi network's id, name, signal strength and two flags, turns strength into a 0..100
 * level, and moves through Android Parcels by writing and reading the fields in one fixed order.
 */
package de.cyrazo.wifirepeater.core

import android.os.Parcel
import android.os.Parcelable

data class WifiConnection (
    var id: String,
    var name: String,
    var strength: Int,
    var current: Boolean = false,
    var active: Boolean = false
) : Parcelable {

    /**
     * Starts from placeholder values, then overwrites each field in the order writeToParcel wrote
     * them; a flag reads back true only for 1.
     */
    private constructor(src: Parcel) : this("", "", 0, false) {
        this.id = src.readString()
        this.name = src.readString()
        this.strength = src.readInt()
        this.current = src.readInt() == 1
        this.active = src.readInt() == 1
    }

    /**
     * True for levels 35 through 55; a strength of -70 gives level 41, so it qualifies.
     */
    fun repeatSignal() = level() <= 55 && level() >= 35

    // Maps the signal strength linearly between OUT_OF_RANGE and TOP_RANGE to 0..100.
    fun level(): Int = when {
        strength >= TOP_RANGE -> 100
        // Integer division truncates, so -65 maps to 30 * 100 / 60 = 50.
        strength > OUT_OF_RANGE ->  (strength - OUT_OF_RANGE) * 100 / (TOP_RANGE - OUT_OF_RANGE)
        else -> 0
    }

    /**
     * The field order here must match the Parcel constructor.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeString(name)
        dest.writeInt(strength)
        dest.writeInt(if (this.current) 1 else 0)
        dest.writeInt(if (this.active) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {

        val OUT_OF_RANGE = -95
        val TOP_RANGE = -35

        @JvmField val CREATOR: Parcelable.Creator<WifiConnection> = object : Parcelable.Creator<WifiConnection> {

            override fun createFromParcel(parcelIn: Parcel): WifiConnection =
                    WifiConnection(parcelIn)

            override fun newArray(size: Int): Array<WifiConnection?> =
                    arrayOfNulls(size)
        }
    }
}
