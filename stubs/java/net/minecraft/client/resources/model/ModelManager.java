// Stand-in for the client's model manager (nothing is loaded without a client).
package net.minecraft.client.resources.model;

public class ModelManager {
}
