package com.velleno.vstream.fragment.register;

import androidx.fragment.app.Fragment;

/**
 * Base of the registration fragments (EmailFragment, PhoneFragment). Each one inflates and binds
 * its own views in onCreateView, so this adds no template methods to the androidx Fragment.
 */
public class BaseFragment extends Fragment {
}
