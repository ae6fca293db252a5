/*
 * Shows a grid of issues for the year and month picked in two spinners, plus a compact-search mode
 * that temporarily replaces that grid. On each resume, loadView rebuilds both spinners, keeping
 * the earlier choice, and createRecycler asks IssueViewModel for the selected year's issues,
 * filters them by month and hands them to loadGrid, which builds a new NeoFlipNDHomeAdapter.
 * loadCompactSearch hides the filter bar and saves the current grid list in listBack.
 * reloadDefault shows the bar again and redraws that saved list. createRecycler only draws while
 * the filter bar is visible, so a query that finishes during a search never replaces the search
 * results.
 */
package com.maven.mavenflip.view.fragment.neoflipND

import android.app.Application
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.AdapterView.OnItemSelectedListener
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.maven.mavenflip.MavenFlipApp
import com.maven.mavenflip.R
import com.maven.mavenflip.model.Issue
import com.maven.mavenflip.util.DeviceUtil
import com.maven.mavenflip.util.extension.observeOnce
import com.maven.mavenflip.view.activity.neoflipND.NeoFlipNDEditionActivity
import com.maven.mavenflip.view.activity.neoflipND.NeoFlipNDLoginCpfActivity
import com.maven.mavenflip.view.adapter.neoflipND.NeoFlipNDHomeAdapter
import com.maven.mavenflip.viewmodel.IssueViewModel
import java.util.Calendar
import java.util.Date
import java.util.Locale

class NeoFlipNDListEditionAllFragment : Fragment(), OnItemSelectedListener {

    private var layoutFilter: ViewGroup? = null
    private var recyclerAll: RecyclerView? = null
    private var spinnerYear: Spinner? = null
    private var spinnerMonth: Spinner? = null
    private var progressBar: ViewGroup? = null
    /**
     * Grid list saved on the first compact search; while it is non-null, later searches keep this
     * saved list instead of overwriting it.
     */
    private var listBack: List<Issue>? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        //region Init
        requireActivity().requestedOrientation =
            if (DeviceUtil.isTablet(requireContext()))
                // Tablets may rotate, and getSpanCount reads the orientation to choose 5 or 7
                // columns; phones are locked to portrait.
                ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            else
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        val view = inflater.inflate(R.layout.fragment_neo_flip_nd_list_edition_all, container, false)

        //endregion

        //region Binds XMLs
        layoutFilter = view.findViewById(R.id.layoutFilter)
        recyclerAll = view.findViewById(R.id.recyclerAll)
        spinnerYear = view.findViewById(R.id.spinnerYear)
        spinnerMonth = view.findViewById(R.id.spinnerMonth)
        progressBar = view.findViewById(R.id.progressBar)
        //endregion

        return view
    }

    /**
     * Drops the view references, so any later callback that reaches them through ?. does nothing.
     */
    override fun onDestroy() {
        super.onDestroy()

        layoutFilter = null
        recyclerAll = null
        spinnerYear = null
        spinnerMonth = null
        progressBar = null
    }

    /**
     * Runs on every resume, so the spinners, favorites and data are rebuilt and queried again each
     * time the fragment comes back to the foreground.
     */
    override fun onResume() {
        super.onResume()

        //region Load Values
        loadView()
        //endregion
    }

    /**
     * Leaves search mode and redraws the list saved in listBack, if there is one, then clears it
     * so the next search saves a fresh copy.
     */
    fun reloadDefault() {
        layoutFilter?.visibility = View.VISIBLE
        listBack?.let {
            loadGrid(it)
        }
        listBack = null
    }

    /**
     * Queries again with the current spinner values; nothing is drawn if a compact search is
     * hiding the filter bar.
     */
    fun reload() {
        createRecycler()
    }

    fun loadCompactSearch(listIssue: List<Issue>) {
        // Hiding the bar comes first because createRecycler checks its visibility before drawing.
        layoutFilter?.visibility = View.GONE

        recyclerAll?.let {
            // Saves the list only when no list is saved yet, so two searches in a row keep the
            // original grid rather than the first search's results; with no adapter yet, nothing
            // is saved and reloadDefault has nothing to restore.
            if (it.adapter != null && listBack == null) {
                listBack = (it.adapter as NeoFlipNDHomeAdapter).lstIssue
            }

            loadGrid(listIssue)
        }
    }

    private fun loadView(){
        createSpinnerYear()
        createSpinnerMonth()

        createRecycler()
    }

    /**
     * Column count: 7 on a tablet in landscape, 5 on a tablet in any other orientation, 3 on a
     * phone.
     */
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

    private fun isFree(issue: Issue): Boolean {
        // Lowercases acesso with the default locale before comparing, so the letter case of the
        // stored access type doesn't matter.
        return issue.acesso.lowercase(Locale.getDefault()) == getString(R.string.type_access_free)
    }

    private fun createSpinnerYear() {
        val strStartYear:String = resources.getString(R.string.filtro_ano_inicial)
        // An empty filtro_ano_inicial skips the year setup, which leaves the spinner with no
        // selected item; createRecycler then hides the progress bar and loads nothing.
        if (strStartYear.isNotEmpty()) {
            val list = ArrayList<String>()
            val calendar = Calendar.getInstance()
            calendar.time = Date()

            var startYear = Integer.parseInt(strStartYear)
            val endYear = calendar.get(Calendar.YEAR)

            if (startYear <= endYear) {
                while (startYear <= endYear) {
                    // Inserting at index 0 puts the newest year first: a start of 10 and a current
                    // year of 12 give ["12", "11", "10"].
                    list.add(0, startYear.toString())
                    startYear++
                }
            }

            spinnerYear?.let { spinnerYear ->
                val dataAdapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_item, list)
                dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                // Reads the old selection before the adapter is replaced; indexOf gives -1 on the
                // first run or when that year is no longer listed, and coerceAtLeast(0) then falls
                // back to the newest year.
                val previousYear = spinnerYear.selectedItem as? String
                spinnerYear.adapter = dataAdapter
                spinnerYear.setSelection(list.indexOf(previousYear).coerceAtLeast(0), false)
                spinnerYear.onItemSelectedListener = this
            }
        }
    }

    private fun createSpinnerMonth() {
        // Position 0 means every month; positions 1 to 12 become Calendar months 0 to 11 through
        // position - 1 in createRecycler.
        val list = arrayOf("Todos",  "Janeiro", "Fevereiro", "Março", "Abril",
            "Maio", "Junho", "Julho", "Agosto", "Setembro",
            "Outubro", "Novembro", "Dezembro")

        spinnerMonth?.let { spinnerMonth ->
            val arrayAdapter = ArrayAdapter(requireContext(),
                android.R.layout.simple_spinner_item, list)
            arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            val previousMonth = spinnerMonth.selectedItemPosition
            spinnerMonth.adapter = arrayAdapter
            spinnerMonth.setSelection(if (previousMonth in list.indices) previousMonth else 0, false)
            spinnerMonth.onItemSelectedListener = this
        }
    }

    /**
     * A change in either spinner queries again with the current year and month together.
     */
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        if (id == 1L) {
            createRecycler()
        } else {
            createRecycler()
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
        Toast.makeText(requireContext(), "Nada selecionado", Toast.LENGTH_LONG).show()
    }

    /**
     * Keeps only the issues whose data falls in the given zero-based Calendar month, in the
     * default time zone; for example, month 0 keeps January issues.
     */
    private fun filterByMonth(lstEdition: List<Issue>, month: Int): List<Issue> {
        val lstIssue = ArrayList<Issue>()

        for (i in lstEdition) {
            val calendar = Calendar.getInstance()
            calendar.time = Date(i.data)
            if (calendar[Calendar.MONTH] == month) {
                lstIssue.add(i)
            }
        }

        return lstIssue
    }

    private fun createRecycler() {
        //region Init
        val application : Application = requireActivity().application
        // AndroidViewModelFactory.create builds a new IssueViewModel on each call instead of
        // taking one from a ViewModelStore, so no instance is shared between calls.
        val  issueViewModel : IssueViewModel = ViewModelProvider.AndroidViewModelFactory.getInstance(application).create(
            IssueViewModel::class.java)

        // The spinner is hidden again once no year is selected or once the observer has run.
        progressBar?.visibility = View.VISIBLE

        //endregion

        //region Create Object
        spinnerYear?.let { spinnerYear ->
            val year = spinnerYear.selectedItem as? String ?: run {
                progressBar?.visibility = View.GONE
                // return@let leaves only the let block; the query below is skipped.
                return@let
            }
            val lstIssue = issueViewModel.getIssueYear(year)

            // The result is handled through observeOnce, tied to the view's lifecycle.
            lstIssue.observeOnce(viewLifecycleOwner)  { lstEdition ->
                spinnerMonth?.let {
                    val position = it.selectedItemPosition
                    var lstFiltered: List<Issue>? = lstEdition

                    // Only a null or empty year shows "Sem resultados"; a month filter that
                    // matches nothing draws an empty grid with no message.
                    if (!lstFiltered.isNullOrEmpty()) {
                        // Position 0 is "Todos"; the others map to Calendar months
                        if (position > 0) {
                            lstFiltered = filterByMonth(lstFiltered, position - 1)
                        }

                        // Skips drawing while a compact search is showing, so late results don't
                        // replace it.
                        if (layoutFilter?.visibility == View.VISIBLE) {
                            loadGrid(lstFiltered)
                        }
                    } else {
                        Toast.makeText(requireContext(), "Sem resultados", Toast.LENGTH_LONG).show()
                    }
                }
                progressBar?.visibility = View.GONE
            }
        }
        //endregion
    }

    /**
     * Builds a new adapter with the favorites read at this moment, and sets a new layout manager
     * so the column count follows the current orientation.
     */
    private fun loadGrid(listIssue: List<Issue>) {
        //region Init
        val application = (requireActivity().application as MavenFlipApp)
        val datasourceReadonly = application.datasourceReadonly

        val adapter : NeoFlipNDHomeAdapter = NeoFlipNDHomeAdapter(listIssue, datasourceReadonly.getFavorites(true), {
            // Login is checked at tap time: signed-in users and free issues open the edition, and
            // every other tap goes to CPF login.
            if ((requireActivity().application as MavenFlipApp).isLogin || isFree(it)) {
                openEdition(it.ed)
            } else {
                openLogin(it.ed)
            }
        }, { imgView, issue ->
            var codp: String = issue.cd ?: ""

            // An issue without cd takes its code from its publish through idPublish; that code
            // together with ed identifies the favorite.
            if (codp.isEmpty()) {
                codp = datasourceReadonly.getPublish(issue.idPublish).cd!!
            }

            // Toggles the favorite: an existing one is deleted and shown with the plain icon;
            // otherwise it is stored with cover, date and title and shown with the selected icon.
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
        }, null)
        //endregion

        //region Load Adapter
        recyclerAll?.let {
            it.adapter = adapter
            it.layoutManager = GridLayoutManager(requireContext(), getSpanCount())
        }
        //endregion
    }

    private fun openLogin(ed: String) {
        var intent = Intent(context, NeoFlipNDLoginCpfActivity::class.java)
        var bundle = Bundle()

        bundle.putString("ed", ed)

        // FLAG_ACTIVITY_CLEAR_TOP clears any activities above an existing login activity in the
        // task instead of stacking another one; the edition code travels as the "ed" extra.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.putExtras(bundle)
        activity?.startActivity(intent)

    }

    private fun openEdition(ed: String) {
        val intent = Intent(requireActivity(), NeoFlipNDEditionActivity::class.java)
        val bundle = Bundle()

        bundle.putString("ed", ed)
        intent.putExtras(bundle)
        activity?.startActivity(intent)
    }

}
