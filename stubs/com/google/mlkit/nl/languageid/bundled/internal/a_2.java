// Stand-in for ML Kit's bundled language-id component (own code); nothing in the app asks it to identify a language.
package com.google.mlkit.nl.languageid.bundled.internal;

public class a_2 {
}
