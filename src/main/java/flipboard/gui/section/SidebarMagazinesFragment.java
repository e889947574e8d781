/*
 * Shows the magazines from a section's sidebar in a RecyclerView grid. newInstance packs the
 * section id and navigation source into arguments. onCreate reads them back and builds the
 * Section. onCreateView loads the sidebar groups, fills the adapter from the first group of
 * magazine type, and opens a magazine when its cell is tapped. section is set only when arguments
 * exist, so the fragment must be created through newInstance before its view is built.
 */
package flipboard.gui.section;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import flipboard.activities.FlipboardFragment;
import flipboard.gui.section.adapter.MagazineGridManager;
import flipboard.gui.section.adapter.SectionTarget;
import flipboard.model.Magazine;
import flipboard.model.SidebarGroup;
import flipboard.model.utils.ConversionHelper;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.util.FlipboardIntents;

import rx.functions.Action1;

import java.util.List;

public final class SidebarMagazinesFragment extends FlipboardFragment {
    String navFrom;
    private Section section;

    public static SidebarMagazinesFragment newInstance(String sectionId, String navFrom) {
        SidebarMagazinesFragment fragment = new SidebarMagazinesFragment();
        Bundle args = new Bundle();
        // These keys must match the ones onCreate reads back.
        args.putString("argument_section_id", sectionId);
        args.putString("argument_nav_from", navFrom);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            this.navFrom = getArguments().getString("argument_nav_from");
            String sectionId = getArguments().getString("argument_section_id");
            // The section is created from its id alone; the other values are passed as null.
            this.section = FlipboardManager.getInstance().getUser().createSection(sectionId, null, null, null, null);
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView recyclerView = new RecyclerView(getActivity());
        final MagazineGridManager adapter = new MagazineGridManager(recyclerView, false, false, null);
        adapter.itemClickListener = new MagazineGridManager.OnItemClickListener() {
            @Override
            public final void onItemClicked(SectionTarget target) {
                // The cast holds because this fragment only ever adds MagazineTarget entries to
                // the adapter.
                FlipboardIntents.openMagazine(SidebarMagazinesFragment.this.getActivity(), ((SectionTarget.MagazineTarget) target).magazine, navFrom);
            }
        };
        this.section.loadSidebarGroups().subscribe(new Action1<List<SidebarGroup>>() {
            @Override
            public final void call(List<SidebarGroup> groups) {
                if (groups != null) {
                    // only the first magazine group is shown
                    for (SidebarGroup sidebarGroup : groups) {
                        // Groups with null items or a non-magazine usage type are skipped.
                        if (sidebarGroup.items != null && sidebarGroup.isMagazineUsageType()) {
                            List<Magazine> magazines = ConversionHelper.feedItemListToMagazineList(sidebarGroup.items);
                            // Existing entries are cleared before refilling, so a second load
                            // replaces the grid instead of appending to it.
                            adapter.loaded = false;
                            adapter.items.clear();
                            // If the conversion returns null, the grid is emptied and still
                            // refreshed.
                            if (magazines != null) {
                                for (Magazine magazine : magazines) {
                                    adapter.items.add(new SectionTarget.MagazineTarget(magazine));
                                }
                            }
                            adapter.adapter.notifyDataSetChanged();
                            return;
                        }
                    }
                }
            }
        });
        return recyclerView;
    }
}
