/*
 * Pager adapter base that catches a NullPointerException thrown by
 * FragmentPagerAdapter.finishUpdate and prints a message instead of crashing. Subclasses still
 * supply the pages.
 */
package app.flashcard;

import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

public abstract class SafePagerAdapter extends FragmentPagerAdapter {


    public SafePagerAdapter(final FragmentManager fm) {
        super(fm);
    }

    @Override
    public void finishUpdate(final ViewGroup container) {
        try {
            super.finishUpdate(container);
        } catch (NullPointerException nullPointerException) {
            System.out.println(
                    "Catch the NullPointerException in FragmentPagerAdapter.finishUpdate");
        }
    }
}
