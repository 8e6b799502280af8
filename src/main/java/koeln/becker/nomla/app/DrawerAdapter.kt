/*
 * Shows the navigation drawer as a RecyclerView list of logo, header and item rows. The caller
 * replaces the whole list through rows. Each row's class picks one of three view types, and each
 * type gets its own binding. Holders keep a generic ViewBinding, and onBindViewHolder casts it
 * back to the concrete binding that its view type implies.
 */
package koeln.becker.nomla.app

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding
import koeln.becker.nomla.databinding.ListDrawerHeaderBinding
import koeln.becker.nomla.databinding.ListDrawerHeaderlogoBinding
import koeln.becker.nomla.databinding.ListDrawerItemBinding

/** A row of the drawer: the logo, a header, or an item that does [Item.open] when tapped. */
sealed interface DrawerRow {
    data object Logo : DrawerRow
    data class Header(val title: String) : DrawerRow

    /** [icon] 0 shows none. */
    class Item(@StringRes val title: Int, @DrawableRes val icon: Int, val open: () -> Unit) : DrawerRow
}

/** The drawer's [rows], in the layouts list_drawer_headerlogo, list_drawer_header and list_drawer_item. */
class DrawerAdapter : RecyclerView.Adapter<DrawerAdapter.Holder>() {
    var rows: List<DrawerRow> = emptyList()
        @SuppressLint("NotifyDataSetChanged")
        set(value) {
            field = value
            // Without diffing, every row is rebound on each assignment, even when the list is
            // unchanged.
            notifyDataSetChanged()
        }

    class Holder(val binding: ViewBinding) : RecyclerView.ViewHolder(binding.root)

    override fun getItemCount(): Int = rows.size

    /**
     * These types must match the bindings inflated below, or the casts in onBindViewHolder fail.
     */
    override fun getItemViewType(position: Int): Int = when (rows[position]) {
        DrawerRow.Logo -> LOGO
        is DrawerRow.Header -> HEADER
        is DrawerRow.Item -> ITEM
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val inflater = LayoutInflater.from(parent.context)
        return Holder(
            when (viewType) {
                // Any type other than LOGO or HEADER gets the item layout.
                LOGO -> ListDrawerHeaderlogoBinding.inflate(inflater, parent, false)
                HEADER -> ListDrawerHeaderBinding.inflate(inflater, parent, false)
                else -> ListDrawerItemBinding.inflate(inflater, parent, false)
            },
        )
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        when (val row = rows[position]) {
            // The logo layout carries no data to bind.
            DrawerRow.Logo -> Unit
            is DrawerRow.Header -> (holder.binding as ListDrawerHeaderBinding).drawerHeaderTitle.text = row.title
            is DrawerRow.Item -> with(holder.binding as ListDrawerItemBinding) {
                // An icon of 0 leaves the image empty.
                drawerItemIcon.setImageResource(row.icon)
                drawerItemTitle.setText(row.title)
                // Set on every bind, since a recycled holder may have shown another item.
                root.setOnClickListener { row.open() }
            }
        }
    }

    private companion object {
        const val LOGO = 0
        const val HEADER = 1
        const val ITEM = 2
    }
}
