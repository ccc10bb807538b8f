package priravan.gradle;

import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.tasks.bundling.War;

public class PriravanPlugin implements Plugin<Project> {


    /**
     * Registers the priravan extension and adds the repackaging step after the war task.
     */
    @Override
    public void apply(Project project) {

        project.getExtensions().create("priravan", PriravanPluginExtension.class);

        Task warTask = project.getTasks().getByName("war");
        warTask.doLast(task -> new PriravanPluginAction().execute((War) task));
    }

}
