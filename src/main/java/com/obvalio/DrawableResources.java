package com.obvalio;

final class DrawableResources {

	static final int logo = R.drawable.logo;

}
