// The module that RhinoEngine loads at start: the packager adds no globals of its own here.
