// Stand-in for a shader of the Minecraft client's renderer, a host that is not rebuilt here:
// it passes the map colours through unchanged and decodes nothing.

#version 330

uniform sampler2D Sampler0;

in vec4 vertexColor;
in vec2 texCoord0;

out vec4 fragColor;

void main() {
    fragColor = texture(Sampler0, texCoord0) * vertexColor;
}
