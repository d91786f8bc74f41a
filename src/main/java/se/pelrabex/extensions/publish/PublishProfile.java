package se.pelrabex.extensions.publish;

public class PublishProfile {

    private final String name;

    public PublishProfile(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
