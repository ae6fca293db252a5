/*
 * The closed spinner view and each drop-down row pass through setColor after the base adapter
 * builds them. Recycled views are therefore recoloured on every call.
 */
package com.maven.mavenflip.util

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

/**
 * A spinner adapter whose item texts follow the dark mode.
 */
class NeoFlipArrayAdapter(context: Context, resource: Int, objects: List<String>) :
    ArrayAdapter<String>(context, resource, objects) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        return setColor(super.getView(position, convertView, parent))
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        return setColor(super.getDropDownView(position, convertView, parent))
    }

    /**
     * A view that is not a TextView is returned unchanged.
     */
    private fun setColor(view: View): View {
        (view as? TextView)?.setTextColor(DarkModeUtil.getColorStateList(context))
        return view
    }
}
