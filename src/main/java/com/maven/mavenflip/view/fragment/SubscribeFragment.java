/*
 * Lists the hosting IssueDetailActivity's subscription options in a one-column grid and relays the
 * user's choices back to that activity. Tapping an option stores its position in a static field
 * and rebinds the list. The subscribe button passes that position to the activity's subscribe
 * method, and the two text links open the privacy policy URL through the activity's openWv. The
 * host must be an IssueDetailActivity, or the casts throw ClassCastException.
 */
package com.maven.mavenflip.view.fragment;

import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.maven.mavenflip.R;
import com.maven.mavenflip.view.activity.IssueDetailActivity;
import com.maven.mavenflip.view.adapter.SubscriptionAdapter;

public class SubscribeFragment extends Fragment {
    private TextView termos;
    private TextView politica;
    private RecyclerView recycler_subs;
    private Button subscribe;
    /**
     * Static, so the choice is shared by every instance and survives the fragment being recreated
     * in the same process. -1 means nothing is chosen yet, and subscribe receives -1 if the button
     * is pressed before any tap.
     */
    private static int subsSelected = -1;

    public static SubscribeFragment newInstance() {
        SubscribeFragment fragment = new SubscribeFragment();
        Bundle args = new Bundle();

        fragment.setArguments(args);
        return fragment;
    }

    public SubscribeFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {

        }
    }

    /**
     * Lets other code read the current choice without a fragment reference.
     */
    public static int getSubsSelected() {
        return subsSelected;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_subscribe, container, false);
        termos = (TextView) view.findViewById(R.id.tv_terms);
        politica = (TextView) view.findViewById(R.id.tv_policy);
        recycler_subs = (RecyclerView) view.findViewById(R.id.recycler_subs);
        subscribe = (Button) view.findViewById(R.id.subscribe);
        // A span count of 1 lays the grid out as a single-column list.
        recycler_subs.setLayoutManager(new GridLayoutManager(getContext(), 1));
        final SubscriptionAdapter subscriptionAdapter = new SubscriptionAdapter(this, (( IssueDetailActivity) getActivity()).getSubs());
        recycler_subs.setAdapter(subscriptionAdapter);
        subscriptionAdapter.setClickListener(new SubscriptionAdapter.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                subsSelected = position;

                // Rebinds every row so each one can reflect the new selection.
                subscriptionAdapter.notifyDataSetChanged();

            }
        });

        subscribe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A RemoteException from subscribe is printed and the user gets no feedback.
                try {
                    (( IssueDetailActivity) getActivity()).subscribe(subsSelected);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });

        // Opens the URL from R.string.privacy_policy_url in the host activity's web view.
        termos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                (( IssueDetailActivity) getActivity()).openWv(getResources().getString(R.string.privacy_policy_url));
            }
        });
        politica.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                (( IssueDetailActivity) getActivity()).openWv(getResources().getString(R.string.privacy_policy_url));
            }
        });

        return view;
    }

}
