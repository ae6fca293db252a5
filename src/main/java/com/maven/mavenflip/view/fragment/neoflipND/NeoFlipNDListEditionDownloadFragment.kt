/*
 * Lists the issues stored as downloads in a grid, and shows the total size of the app's external
 * Downloads folder. createRecycler reads the downloads and favorites synchronously from
 * datasourceReadonly and binds a NeoFlipNDHomeAdapter with three callbacks: open, favorite toggle
 * and delete. It runs once in onViewCreated and again on each reload. A confirmed delete removes
 * the issue, refills the existing adapter's list and recalculates the size label, without building
 * a new adapter.
 */
package com.maven.mavenflip.view.fragment.neoflipND

import android.app.Application
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.maven.mavenflip.MavenFlipApp
import com.maven.mavenflip.R
import com.maven.mavenflip.model.Issue
import com.maven.mavenflip.model.neoflipND.Favorite
import com.maven.mavenflip.util.DeviceUtil
import com.maven.mavenflip.view.activity.neoflipND.NeoFlipNDEditionActivity
import com.maven.mavenflip.view.adapter.neoflipND.NeoFlipNDHomeAdapter
import java.io.File

class NeoFlipNDListEditionDownloadFragment : Fragment() {

    private var recyclerEditions: RecyclerView? = null
    private var txtTotalMB: TextView? = null

    /**
     * Clears the view references; later callbacks that reach them through ?. then do nothing.
     */
    override fun onDestroy() {
        super.onDestroy()

        recyclerEditions = null
        txtTotalMB = null
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        //region Init

        requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED

        val view = inflater.inflate(R.layout.fragment_neo_flip_nd_list_edition_download, container, false)

        //endregion

        //region Binds XMLs
        recyclerEditions = view.findViewById(R.id.recyclerEditions)
        txtTotalMB = view.findViewById(R.id.txtTotalMB)
        //endregion

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        //region Load Values
        createRecycler()
        //endregion
    }

    fun reload() {
        createRecycler()
    }

    private fun getSpanCount(): Int {
        return if (DeviceUtil.isTablet(requireContext())) {
            when (resources.configuration.orientation) {
                Configuration.ORIENTATION_LANDSCAPE -> {
                    7
                }
                else -> {
                    5
                }
            }
        } else {
            3
        }
    }

    /**
     * Builds a new adapter and layout manager on every call, so a reload also picks up the current
     * orientation's column count and the current favorites.
     */
    private fun createRecycler() {
        //region Init
        val application : Application = requireActivity().application
        val datasourceReadonly = (application as MavenFlipApp).datasourceReadonly
        val lstIssueFinished : List<Issue> = datasourceReadonly.allIssueDownloads
        val lstFavorites : ArrayList<Favorite> = datasourceReadonly.getFavorites(true)
        //endregion

        //region Create Object
        recyclerEditions?.let { recyclerEditions ->
            val adapter : NeoFlipNDHomeAdapter = NeoFlipNDHomeAdapter(lstIssueFinished, lstFavorites,{
                // Downloaded issues open directly, with no login or free-access check.
                openEdition(it.ed)
            }, { imgView, issue ->
                var codp: String = issue.cd ?: ""

                // With no cd, an issue whose idPublish is 0 gets its code from the stored issue
                // with the same ed; any other issue gets it from its publish.
                if (codp.isEmpty()) {
                    codp = if (issue.idPublish == 0) {
                        datasourceReadonly.getIssueByEd(issue.ed).cd!!
                    } else {
                        datasourceReadonly.getPublish(issue.idPublish).cd!!
                    }
                }

                if (datasourceReadonly.isFavorite(codp, issue.ed)) {
                    datasourceReadonly.deleteFavorite(codp, issue.ed, -1)
                    imgView.setImageDrawable(
                        ContextCompat.getDrawable(requireContext(), R.drawable.ic_neoflip_nd_favorite_imagem)
                    )
                } else {
                    datasourceReadonly.insertFavorite(
                        codp, issue.ed,
                        -1, issue.capaedicao, issue.data,
                        issue.titulo
                    )

                    imgView.setImageDrawable(
                        ContextCompat.getDrawable(requireContext(), R.drawable.ic_neoflip_nd_favorite_imagem_selected)
                    )
                }
            },{ _, issue ->
                val builder = AlertDialog.Builder(requireContext())
                // Asks for confirmation first; cancelling does nothing.
                builder.setMessage(getString(R.string.neoflip_wish_delete))
                     .setPositiveButton(
                         getString(R.string.neoflip_delete),
                         DialogInterface.OnClickListener { dialog, id ->
                             val application = (requireActivity().application as MavenFlipApp)
                             // Deletes by dbId, then reads the download list again so the grid
                             // loses the removed issue.
                             application.deleteIssue(issue.dbId)

                             val adapter = (recyclerEditions.adapter as NeoFlipNDHomeAdapter)
                             adapter.lstIssue = datasourceReadonly.allIssueDownloads
                             adapter.notifyDataSetChanged()

                             txtTotalMB?.let {
                                 // Recalculates the size after the delete so the label matches
                                 // what remains in the folder.
                                 it.text = calculateTotalMB()
                             }
                         })
                     .setNegativeButton(R.string.cancel) { dialog, id ->
                     }

                builder.create()
                builder.show()
            })

            recyclerEditions.adapter = adapter
            recyclerEditions.layoutManager = GridLayoutManager(requireContext(), getSpanCount())

            txtTotalMB?.let {
                it.text = calculateTotalMB()
            }
        }

        //endregion
    }

    private fun calculateTotalMB(): String {
        // A missing external files directory counts as 0 bytes and shows "0 B".
        val bytes: Long = requireContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)?.let {
            dirSize(it)
        } ?: kotlin.run{
            0
        }
        if (bytes < 1024) {
            return "$bytes B"
        }
        // Binary units: every 10 bits of magnitude is one prefix step
        val exponent = (63 - java.lang.Long.numberOfLeadingZeros(bytes)) / 10
        // For example, 1536 bytes has its top bit at 10, so exponent = 10 / 10 = 1, the prefix is
        // 'K' and 1536 / 1024 gives "1.5 KB"; the blank at index 0 is never used because values
        // under 1024 return early, and the default locale decides the decimal separator.
        return String.format("%.1f %sB", bytes.toDouble() / (1L shl exponent * 10), " KMGTPE"[exponent])
    }

    private fun openEdition(ed: String) {
        val intent = Intent(requireActivity(), NeoFlipNDEditionActivity::class.java)
        val bundle = Bundle()

        bundle.putString("ed", ed)
        intent.putExtras(bundle)
        activity?.startActivity(intent)
    }

    /**
     * Adds up file lengths through every subfolder; a path that doesn't exist counts as 0.
     */
    private fun dirSize(dir: File): Long {
        Log.d("Debug", "Dir->" + dir.absolutePath)
        if (dir.exists()) {
            var result: Long = 0
            val fileList = dir.listFiles()
            for (i in fileList!!.indices) {
                // Recursive call if it's a directory
                result +=
                    if (fileList[i].isDirectory) {
                        dirSize(fileList[i])
                    } else {
                        // Sum the file size in bytes
                        fileList[i].length()
                    }
            }
            return result // return the file size
        }
        return 0
    }
}
