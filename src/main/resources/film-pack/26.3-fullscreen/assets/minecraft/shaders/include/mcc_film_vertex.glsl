// Stand-in for a shader of the Minecraft client's renderer, a host that is not rebuilt here:
// it passes the map colours through unchanged and decodes nothing.

vec4 mcc_film_vertex(vec4 position) {
    return position;
}
