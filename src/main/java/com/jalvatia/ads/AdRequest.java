package com.jalvatia.ads;

/** Asks for an ad; it carries nothing yet. */
public class AdRequest {
}
