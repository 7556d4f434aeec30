package cz.draleRo.HeroAction.API;

import cz.draleRo.HeroAction.Main;

// The developer API that Main hands out with getApi()
public class API {

    private final Main main;

    public API(Main main) {
        this.main = main;
    }
}
