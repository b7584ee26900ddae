// Stand-in for an ML Kit translate internal (own code): the model utilities the components are given; none is asked for.
package com.google.mlkit.nl.translate.internal;

public class s_2 {
}
