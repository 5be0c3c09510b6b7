package game;

import java.util.Map;

import jp.co.cyberagent.base.Mine;
import jp.co.cyberagent.base.MineLogParamsBuilder;

/**
 * A free-form log as an app would extend it: Mine's defaults and the app's own score.
 */
public class ScoreLogParamsBuilder extends MineLogParamsBuilder {

    public ScoreLogParamsBuilder(Mine mine) {
        super(mine, mine.getSimpleLogStore());
    }

    @Override
    protected void fillDefaults(Map<String, Object> map) {
        super.fillDefaults(map);
        map.put("score", "10");
    }
}
