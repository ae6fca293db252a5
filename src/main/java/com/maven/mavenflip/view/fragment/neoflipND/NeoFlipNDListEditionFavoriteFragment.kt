/*
 * Shows two horizontal lists of favorites from the app's read-only datasource: whole editions from
 * getFavorites(true) and single pages from getFavorites(false). Both lists are rebuilt with fresh
 * adapters on every onResume and on reload, and an empty list reveals its message TextView. Each
 * adapter's first callback opens the edition screen, except edition items when the app is not
 * logged in, which open the CPF login screen. The second callback asks for confirmation, deletes
 * the favorite, then re-queries and refreshes only that list.
 */
package com.maven.mavenflip.view.fragment.neoflipND

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.maven.mavenflip.MavenFlipApp
import com.maven.mavenflip.R
import com.maven.mavenflip.model.Issue
import com.maven.mavenflip.model.neoflipND.Favorite
import com.maven.mavenflip.view.activity.neoflipND.NeoFlipNDEditionActivity
import com.maven.mavenflip.view.activity.neoflipND.NeoFlipNDLoginCpfActivity
import com.maven.mavenflip.view.adapter.neoflipND.NeoFlipNDHorizontalAdapter

import java.util.Locale

class NeoFlipNDListEditionFavoriteFragment : Fragment() {

    /**
     * Shown when the edition list is empty; it is updated when the lists are built and after each
     * deletion.
     */
    private var txtMessage1: TextView? = null
    private var txtMessage2: TextView? = null
    private var recyclerEdition: RecyclerView? = null
    private var recyclerPages: RecyclerView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val root = inflater.inflate(R.layout.fragment_neo_flip_nd_list_edition_favorite, container, false)

        txtMessage1 = root.findViewById(R.id.txtMessage1)
        txtMessage2 = root.findViewById(R.id.txtMessage2)
        recyclerEdition = root.findViewById(R.id.recyclerEdition)
        recyclerPages = root.findViewById(R.id.recyclerPages)

        return root
    }

    /**
     * Clearing the view references makes the ?.run blocks in createRecyclers and in the delete
     * callbacks skip their work once the fragment is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        txtMessage1 = null
        txtMessage2 = null
        recyclerEdition = null
        recyclerPages = null
    }

    /**
     * Rebuilding here picks up favorites that were added or removed while another screen was in
     * front.
     */
    override fun onResume() {
        super.onResume()
        createRecyclers()
    }

    /**
     * Lets a caller force the same rebuild that onResume performs.
     */
    fun reload(){
        createRecyclers()
    }

    /**
     * fncResultOk runs only on the positive button; cancel closes the dialog without deleting
     * anything.
     */
    private fun showAlert ( fncResultOk: () -> Unit ){
        val builder = AlertDialog.Builder(requireContext())
        builder.setMessage(getString(R.string.neoflip_favorite_unmark))
            .setPositiveButton(getString(R.string.neoflip_unmark)) { _, _ ->
                fncResultOk.invoke()
            }
            .setNegativeButton(R.string.cancel) { _, _ ->
                // Cancel action
            }

        val dialog = builder.create()
        dialog.show()
    }

    private fun createRecyclers(){
        // Both queries run before either list is built; true selects edition favorites and false
        // selects page favorites.
        val datasource = (requireActivity().application as MavenFlipApp).datasourceReadonly
        val lstEdition: List<Favorite> = datasource.getFavorites(true)
        val lstPage: List<Favorite> = datasource.getFavorites(false)

        recyclerEdition?.run {
            val adapter = NeoFlipNDHorizontalAdapter(
                lstEdition,
                { favModel ->
                    val mavenFlipApp = (requireActivity().application as MavenFlipApp)
                    if (mavenFlipApp.isLogin) {
                        openEdition(favModel)
                    } else {
                        openLogin(favModel.ed)
                    }
                },
                { favModel ->
                    showAlert {
                        // When the favorite has no cd, it is resolved through ed, then the issue,
                        // then its idPublish, then that publish's cd; the !! throws if that cd is
                        // null.
                        val cd = if (!favModel.cd.isNullOrEmpty()) favModel.cd else datasource.getPublish(datasource.getIssueByEd(favModel.ed).idPublish).cd!!
                        // A page of -1 marks a whole-edition favorite, which matches openEdition
                        // leaving out pageId for -1.
                        datasource.deleteFavorite(cd, favModel.ed, -1)
                        // Here this is the RecyclerView from the enclosing run, so this.adapter is
                        // the adapter currently attached to it.
                        val horizontalAdapter = this.adapter as NeoFlipNDHorizontalAdapter
                        horizontalAdapter.setLstFavorite(datasource.getFavorites(true))
                        horizontalAdapter.notifyDataSetChanged()
                        txtMessage1?.run {
                            // Deleting the last edition empties the refreshed list, so txtMessage1
                            // becomes visible.
                            visibility = if (horizontalAdapter.getLstFavorite().isEmpty()) View.VISIBLE else View.GONE
                        }
                    }
                }
            )
            layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
            this.adapter = adapter
        }

        txtMessage1?.run {
            visibility = if (lstEdition.isEmpty()) View.VISIBLE else View.GONE
        }

        // Unlike the edition list, page favorites open the edition without checking isLogin.
        recyclerPages?.run {
            val adapter = NeoFlipNDHorizontalAdapter(
                lstPage,
                { favModel ->
                    openEdition(favModel)
                },
                { favModel ->
                    showAlert {
                        val cd = if (!favModel.cd.isNullOrEmpty()) favModel.cd else datasource.getPublish(datasource.getIssueByEd(favModel.ed).idPublish).cd!!
                        // The stored page is passed so that only this page's favorite is removed.
                        datasource.deleteFavorite(cd, favModel.ed, favModel.page)
                        val horizontalAdapter = this.adapter as NeoFlipNDHorizontalAdapter
                        horizontalAdapter.setLstFavorite(datasource.getFavorites(false))
                        horizontalAdapter.notifyDataSetChanged()
                        txtMessage2?.run {
                            visibility = if (horizontalAdapter.getLstFavorite().isEmpty()) View.VISIBLE else View.GONE
                        }
                    }
                }
            )
            layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
            this.adapter = adapter
        }
        txtMessage2?.run {
            visibility = if (lstPage.isEmpty()) View.VISIBLE else View.GONE
        }
    }

    private fun isFree(issue: Issue): Boolean{
        // acesso is lowercased with the default locale before it is compared with the free-access
        // string resource.
        return issue.acesso.lowercase(Locale.getDefault()) == getString(R.string.type_access_free)
    }

    private fun openLogin(ed: String){
        val intent = Intent(context, NeoFlipNDLoginCpfActivity::class.java)

        val data = Bundle()
        data.putString("ed", ed)

        // If the login activity is already in the task, the activities above it are cleared and it
        // is brought to the front.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.putExtras(data)

        activity?.startActivity(intent)
    }

    private fun openEdition(favModel: Favorite){
        val bundle = Bundle().apply {
            putString("ed", favModel.ed)
            // Any page below 0 sends only "ed"; for example, page 3 also sends pageId 3.
            if (favModel.page > -1) putInt("pageId", favModel.page)
        }
        val intent = Intent(requireActivity(), NeoFlipNDEditionActivity::class.java)
        intent.putExtras(bundle)
        startActivity(intent)
    }
}
